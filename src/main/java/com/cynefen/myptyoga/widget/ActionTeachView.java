/*
 * Shows one action's teaching content: a name and detail text, a paged image gallery and an
 * optional video panel. The host fills it through the setters after inflation. setImageURL needs a
 * FragmentManager because each gallery page is an ImgFragment that the inner adapter builds from
 * the shared URL list. Tapping a page opens the image browser at that index, and tapping either
 * video button opens the player with a cache path derived from the encoded URL.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.ui.common.ImgBrowseActivity;
import com.cynefen.myptyoga.ui.video.VideoActivity;
import com.cynefen.myptyoga.utils.DeviceUtil;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ActionTeachView extends LinearLayout implements View.OnClickListener {
    private TextView mTxtActionName;
    private TextView mTxtActionDetail;
    /**
     * Starts empty, so the page count is zero until setImageURL swaps in the caller's list. From
     * then on the caller, the adapter and the page bundles all share that one list.
     */
    private ArrayList<String> mImgURL = new ArrayList<String>();
    private MyViewPager mPagerImg;
    private CirclePageIndicator mPagerIndicator;
    private MyPagerAdapter mAdapter;
    private View mLayoutVideo;
    private ImageView mImgVideoThumb;
    /**
     * Stays null until setVideoURL receives a non-empty URL, and onClick ignores taps while it is
     * empty.
     */
    private String mActionVideoURL;

    public ActionTeachView(Context context) {
        super(context);
        initView(context);
    }

    public ActionTeachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ActionTeachView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context c) {
        View v = View.inflate(c, R.layout.view_action_teach, this);
        // In the layout editor only the XML is inflated and the fields stay null, so the setters
        // cannot run there.
        if (!this.isInEditMode()) {
            mTxtActionDetail = (TextView) v.findViewById(R.id.txt_action_detail);
            mTxtActionName = (TextView) v.findViewById(R.id.txt_item_name);
            mPagerImg = (MyViewPager) v.findViewById(R.id.pager_img);
            mPagerIndicator = (CirclePageIndicator) v.findViewById(R.id.pager_indicator);
            mLayoutVideo = v.findViewById(R.id.layout_video);
            mImgVideoThumb = (ImageView) v.findViewById(R.id.img_preview);
            v.findViewById(R.id.btn_video_show).setOnClickListener(this);
            v.findViewById(R.id.btn_preview).setOnClickListener(this);
        }
    }

    public void setActionName(String strName) {
        // An empty name leaves the view's visibility as the layout set it, and nothing hides the
        // view again once it is shown.
        if (!TextUtils.isEmpty(strName)) {
            mTxtActionName.setVisibility(VISIBLE);
            mTxtActionName.setText(strName);
        }
    }

    public void setActionDetail(String strDetail) {
        if (!TextUtils.isEmpty(strDetail)) {
            mTxtActionDetail.setVisibility(VISIBLE);
            mTxtActionDetail.setText(strDetail);
        }
    }

    public void setImageURL(FragmentManager fm, ArrayList<String> arrImg) {
        // The list is kept by reference, not copied, and every call makes a new adapter so the
        // pages are rebuilt for the new list.
        mImgURL = arrImg;
        mAdapter = new MyPagerAdapter(fm);
        mPagerImg.setAdapter(mAdapter);
        // re-layout pager view.
        float fScale = ((float) DeviceUtil.getScreenWidth(getResources()) / 900f);
        float fHeight = 600.f * fScale;
        mPagerImg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) fHeight));
        mPagerIndicator.setViewPager(mPagerImg);
    }

    public void setVideoURL(String strVideoURL, String strThumbURL) {
        if (TextUtils.isEmpty(strVideoURL)) {
            mLayoutVideo.setVisibility(GONE);
        } else {
            mLayoutVideo.setVisibility(VISIBLE);
            mActionVideoURL = encodeVideoURL(strVideoURL);
            ImgLoadMng.getInstance().displayImg(strThumbURL, mImgVideoThumb);
        }
    }

    private String encodeVideoURL(String strURL) {
        String strRet = "";
        boolean bNoHttp = true;
        String strScheme = strURL.startsWith("https://") ? "https://" : "http://";
        if (strURL.startsWith(strScheme)) {
            strRet = strURL.substring(strScheme.length());
            bNoHttp = false;
        }
        // String.split drops trailing empty parts, so a trailing slash in the input is not kept.
        String[] arr = strRet.split("/");
        strRet = bNoHttp ? "" : strScheme;
        for (String str : arr) {
            // A space becomes %20; the port and query separators stay as they are.
            strRet += Uri.encode(str, ":?=&") + "/";
        }
        // Removes the one slash that the loop appends after the last segment.
        if (!TextUtils.isEmpty(strRet) && strRet.lastIndexOf("/") == strRet.length() - 1) {
            strRet = strRet.substring(0, strRet.length() - 1);
        }
        return strRet;
    }
    
    /**
     * Must be created with a Bundle holding IMG_URL, IMG_INDEX and IMG_ARRAY, as
     * MyPagerAdapter.getItem does, because getArguments is read without a null check.
     */
    public static class ImgFragment extends Fragment {
        private String imgURL;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            ImageView img = new ImageView(container.getContext());
            img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setAdjustViewBounds(true);
            imgURL = this.getArguments().getString("IMG_URL");
            ImgLoadMng.getInstance().displayImg(imgURL, img);
            // The index and the full list are captured so that a tap opens the browser on this
            // same image within the whole gallery.
            final int nPos = this.getArguments().getInt("IMG_INDEX");
            final ArrayList<String> imgArr = this.getArguments()
                    .getStringArrayList("IMG_ARRAY");
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImgBrowseActivity.launchActivity(ImgFragment.this.getActivity(), imgArr,
                            nPos);
                }
            });
            return img;
        }
    }

    /**
     * As a state adapter it destroys off-screen pages and rebuilds them through getItem, so each
     * fragment must get everything it needs from its arguments.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImgFragment f = new ImgFragment();
            Bundle b = new Bundle();
            String strURL = mImgURL.get(position);
            b.putString("IMG_URL", strURL);
            b.putInt("IMG_INDEX", position);
            b.putStringArrayList("IMG_ARRAY", mImgURL);
            f.setArguments(b);
            return f;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as removed when the data
            // changes, so each page is recreated.
            return POSITION_NONE;
        }

        public int getCount() {
            return mImgURL.size();
        }

    }

    @Override
    public void onClick(View v) {
        // Both buttons take one path. The cache file is named by the MD5 of the encoded URL under
        // the video root, so the same URL always maps to the same cache path.
        switch (v.getId()) {
            case R.id.btn_preview:
            case R.id.btn_video_show:
                if (!TextUtils.isEmpty(mActionVideoURL)) {
                    String strFileName = Utils.getMD5OfString(mActionVideoURL);
                    strFileName = FileUtil.getPathVideoRoot() + "/" + strFileName;
                    File f = new File(strFileName);
                    String strCachePath = f.getAbsolutePath(); 
                    VideoActivity.launchActivity(getContext(), mActionVideoURL, strCachePath);
                }
                break;
            default:
                break;
        }
    }
}
