/*
 * setViewPager stores the pager, subscribes to its scrolling and selection, and buildTabs fills a
 * horizontal LinearLayout with one title TextView per adapter page. A tap on a tab calls
 * setCurrentItem on the pager, which comes back through the listener: onPageSelected recolours the
 * titles and scrolls the strip to centre that tab, while onPageScrolled stores the position and
 * fraction that onDraw uses to slide the indicator between two neighbouring tabs. buildTabs reads
 * mPager, so it runs only once a pager is set.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.myptyoga.R;

/**
 * A row of tabs for a ViewPager, titled by the adapter's page titles. Tapping a tab switches
 * the page; a line under the tabs follows the pager while it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTabPadding;
    private ViewPager mPager;
    private boolean mAllowWidthFull = false;
    private int mCurrentPosition = 0;
    private float mPositionOffset = 0f;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the container stretch to the strip's width, so weighted tabs can share all of it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default, and the indicator is drawn there.
        setWillNotDraw(false);
        float fDensity = getResources().getDisplayMetrics().density;
        // 3 dp and 16 dp converted to pixels for the current density.
        mIndicatorHeight = (int) (3 * fDensity);
        mTabPadding = (int) (16 * fDensity);
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.material_theme_primary));
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes one direct child, so all tabs go into this container.
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * true: the tabs share the whole width equally; false: each tab is as wide as its title.
     */
    public void setAllowWidthFull(boolean bAllow) {
        mAllowWidthFull = bAllow;
        if (mPager != null) {
            // Rebuilds with the new layout params, but only when a pager is set.
            buildTabs();
        }
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mCurrentPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mCurrentPosition = position;
                mPositionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles(position);
                View tab = mTabsContainer.getChildAt(position);
                if (tab != null) {
                    // Centres the tab: left 300, width 100 in a 400 wide strip scrolls to 300 -
                    // 150 = 150; smoothScrollTo keeps the value within the scroll range.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        });
        buildTabs();
    }

    private void buildTabs() {
        // Clears old tabs, so a rebuild does not duplicate them.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        int nCount = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < nCount; i++) {
            // A final copy per pass lets each click listener keep its own index.
            final int nPosition = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(nPosition);
                }
            });
            // Zero width with weight 1 splits the width evenly among tabs; otherwise each tab
            // takes its title's width plus padding.
            LinearLayout.LayoutParams lp = mAllowWidthFull
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabsContainer.addView(tab, lp);
        }
        // Colours the tabs for the page already shown before any selection event.
        updateTabStyles(mPager.getCurrentItem());
    }

    private void updateTabStyles(int nSelected) {
        int nColorSelected = ContextCompat.getColor(getContext(), R.color.material_theme_primary);
        int nColorNormal = ContextCompat.getColor(getContext(), R.color.txt_deep_gray);
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextColor(i == nSelected ? nColorSelected : nColorNormal);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before tabs exist, or past the last one, getChildAt gives null and no indicator is
        // drawn.
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float fLeft = tab.getLeft();
        float fRight = tab.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // Moves each edge by the scroll fraction: tab 0 to 100, next 100 to 250, offset 0.25 gives
        // a bar from 25 to 137.5.
        if (mPositionOffset > 0f && next != null) {
            fLeft += (next.getLeft() - fLeft) * mPositionOffset;
            fRight += (next.getRight() - fRight) * mPositionOffset;
        }
        // The canvas is already shifted by the scroll offset, so the tab coordinates place the bar
        // under the tab along the strip's bottom edge.
        canvas.drawRect(fLeft, getHeight() - mIndicatorHeight, fRight, getHeight(), mIndicatorPaint);
    }
}
