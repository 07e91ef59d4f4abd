/*
 * Category title bar with a main title, an HTML sub title that stays hidden until first set, and a
 * colour line. setColorType looks up a colour pair for a category type through GConst.CATE_COLOR.
 * The line and the main title get the base background and the sub title gets the lighter one.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GConst;

public class TitleBarForCate extends FrameLayout {
    private TextView mTxtTitle; // big title bar.
    private TextView mTxtTitleSub;
    private View mViewLine;

    public TitleBarForCate(Context context) {
        super(context);
        initView(context);
    }

    public TitleBarForCate(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TitleBarForCate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context c) {
        View v = View.inflate(c, R.layout.view_title_bar_for_cate, this);
        if (!this.isInEditMode()) {
            mViewLine = v.findViewById(R.id.view_color_line);
            mTxtTitle = (TextView) v.findViewById(R.id.txt_title);
            mTxtTitleSub = (TextView) v.findViewById(R.id.txt_sub_title);
            // Hidden by default, so a bar with no sub title shows only the main title until
            // setSubTitle makes it visible.
            mTxtTitleSub.setVisibility(GONE);
        }
    }

    public void setTitleBar(String strTitle) {
        mTxtTitle.setText(strTitle);
    }

    public void setSubTitle(String strSubTitleHTML) {
        mTxtTitleSub.setVisibility(VISIBLE);
        // The text is parsed as HTML, so tags in it render as styling instead of appearing as
        // literal text.
        mTxtTitleSub.setText(Html.fromHtml(strSubTitleHTML));
    }

    public void setColorType(int nType) {
        GConst.CATE_COLOR color = GConst.CATE_COLOR.getCateColorByType(nType);
        int nColorRes = color.getBgRes();
        int nColorLightRes = color.getBgLightRes();
        mViewLine.setBackgroundResource(nColorRes);
        mTxtTitle.setBackgroundResource(nColorRes);
        mTxtTitleSub.setBackgroundResource(nColorLightRes);
    }
}
