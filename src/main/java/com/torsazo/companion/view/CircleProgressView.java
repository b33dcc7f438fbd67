/*
 * A ring drawn with one Paint whose stroke is 6dp. onDraw chooses a mode: fill wins over
 * indeterminate, and indeterminate wins over progress. While spinning, each frame moves the arc
 * forward and schedules the next frame, so the animation runs only as long as that branch keeps
 * being drawn.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: an arc of progress (0-100) in one colour, filled as a disc when done, or a
 * spinning arc while the progress is unknown.
 */
public class CircleProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;
    private boolean mIndeterminate;
    private boolean mFill;
    private float mSpinAngle;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6dp in pixels, so 12px at a density of 2.
        mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFF2196F3);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        invalidate();
    }

    public void setFill(boolean fill) {
        mFill = fill;
        invalidate();
    }

    /**
     * Unlike setIndeterminate, this also schedules the first animation frame that starts the spin
     * loop.
     */
    public void startSpinning() {
        mIndeterminate = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke width is inset so the stroke stays inside the view: a 12px stroke gives
        // an inset of 6.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setStyle(mFill ? Paint.Style.FILL : Paint.Style.STROKE);
        if (mFill) {
            canvas.drawOval(mOval, mPaint);
        } else if (mIndeterminate) {
            canvas.drawArc(mOval, mSpinAngle, 90, false, mPaint);
            // The arc moves 10 degrees per frame and wraps at 360. The loop stops once fill is set
            // or indeterminate is cleared.
            mSpinAngle = (mSpinAngle + 10) % 360;
            postInvalidateOnAnimation();
        } else {
            // The arc starts at 12 o'clock (-90) and sweeps in proportion: a progress of 25 gives
            // 90 degrees.
            canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
        }
    }
}
