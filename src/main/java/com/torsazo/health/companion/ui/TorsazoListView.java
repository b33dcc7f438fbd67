/*
 * ListView that measures at its full content height and reports every touch it receives as handled
 * without acting on it, so it neither scrolls nor reacts to touches itself.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Listview without scroll.
 */
public class TorsazoListView extends ListView {

    /**
     * constructor.
     */
    public TorsazoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor.
     */
    public TorsazoListView(Context context) {
        super(context);
    }

    /**
     * constructor.
     */
    public TorsazoListView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height lets the list measure all its rows instead of a scrollable
        // window.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super skips the list's own scrolling and selection
        // handling.
        return true;
    }
}
