package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of tabs (its children) with a bar under the selected one that follows the pager's scroll.
 */
public class TabIndicator extends LinearLayout {

    private final Paint paint = new Paint();
    private final int barHeight;
    private int position;
    private float offset;

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        barHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setSelectedIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** The page and how far (0..1) the pager has moved from it towards the next. */
    public void setScrollPosition(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (position >= getChildCount()) {
            return;
        }
        float left = getChildAt(position).getLeft();
        float right = getChildAt(position).getRight();
        if (offset > 0 && position + 1 < getChildCount()) {
            left += offset * (getChildAt(position + 1).getLeft() - left);
            right += offset * (getChildAt(position + 1).getRight() - right);
        }
        canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), paint);
    }
}
