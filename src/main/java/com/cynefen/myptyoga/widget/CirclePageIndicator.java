/*
 * Attaches to a ViewPager as its page-change listener, remembers the selected page in mCurrentPage
 * and passes every callback on to the listener set by setOnPageChangeListener. The dot count comes
 * from the pager's adapter, and is zero without a pager or adapter. onMeasure sizes the view to
 * fit the dots, and onDraw centres them with four radii between dot centres.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp in pixels: at density 2 the radius is 6 px.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        // Unselected dots are translucent white, the selected dot opaque white.
        mPaintPage.setColor(0x88FFFFFF);
        mPaintFill.setColor(0xFFFFFFFF);
    }

    private int getCount() {
        return (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Setting the same pager again is ignored, so this view is not added as its listener
        // twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the old pager so its page changes no longer move the dots.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        // The page count may change the measured width, so layout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // The pager fires onPageSelected only when the page changes, so the field is also set
        // here.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Call after the adapter's count changes; the dots are remeasured and redrawn.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scrolling is only passed on: the filled dot moves on selection, not during the drag.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // dots one diameter apart
        int nCount = getCount();
        // Each dot is one diameter wide with one diameter of gap: radius 6 and 3 pages give 36 +
        // 24 + 1 = 61 plus padding. With no pages the gap term is negative, hence the max with 0
        // below.
        int w = (int) (getPaddingLeft() + getPaddingRight() + nCount * 2 * mRadius + (nCount - 1) * 2 * mRadius + 1);
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        // resolveSize keeps this size unless the parent's spec caps or fixes it.
        setMeasuredDimension(resolveSize(Math.max(w, 0), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int nCount = getCount();
        float fSpace = 4 * mRadius;
        // x of the first dot's centre: with 3 dots the outer centres are 48 apart, so in a content
        // width of 61 the first sits 6.5 in from the left padding.
        float fStartX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (nCount - 1) * fSpace) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < nCount; i++) {
            canvas.drawCircle(fStartX + i * fSpace, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
        }
    }
}
