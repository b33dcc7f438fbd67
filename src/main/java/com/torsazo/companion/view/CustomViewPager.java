/*
 * A ViewPager whose touch paging can be turned off and on at run time through setScanScroll.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager implementation which can disable swipe slide.
 */
public class CustomViewPager extends ViewPager {
    private boolean scanScrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean enabled) {
        scanScrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled, returning false tells the framework the event was not consumed,
        // so no drag starts.
        if (scanScrollEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves touches to the child views, so page content stays clickable
        // while swiping is off.
        if (!scanScrollEnabled) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }
}
