/*
 * A ViewPager whose swiping can be switched off with setScanScroll; it is enabled by default.
 * While off it neither intercepts nor handles touches, so child views still receive their own
 * touches. Pages can then change only from code.
 */
package com.torsazo.companion.base.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

  public void setScanScroll(boolean enabled) {
    this.scanScrollEnabled = enabled;
  }

  private boolean scanScrollEnabled;

  public CustomViewPager(Context context) {
    super(context);
    scanScrollEnabled = true;
  }

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    scanScrollEnabled = true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (scanScrollEnabled) {
      return super.onTouchEvent(event);
    } else {
      // Returning false marks the event unhandled, so it goes back up to the parent views.
      return false;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (!scanScrollEnabled) {
      return false;
    } else {
      return super.onInterceptTouchEvent(event);
    }
  }
}
