/*
 * A ViewPager that, once setNoScroll(true) is called, neither handles nor intercepts touches, so
 * swipes do nothing while its children still get theirs.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; setCurrentItem still moves it.
 */
public class MyViewPager extends ViewPager {
    private boolean mNoScroll = false;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean bNoScroll) {
        mNoScroll = bNoScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false in both methods leaves touches to the pages' own views.
        return !mNoScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mNoScroll && super.onInterceptTouchEvent(ev);
    }
}
