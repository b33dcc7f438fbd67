/*
 * Draws a white battery shape whose fill width follows a level that is clamped to the range 0 to
 * 100.
 */
package com.torsazo.android.common.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled to the level, 0 to 100.
 */
public class BatteryIconView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBattery;

    public BatteryIconView(Context context) {
        this(context, null);
    }

    public BatteryIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFFFFFFF);
    }

    public void setBattery(int battery) {
        // Clamped so the fill never runs past the body; for example, 130 becomes 100 and -5
        // becomes 0.
        mBattery = Math.max(0, Math.min(100, battery));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The body takes 90% of the width, and the strip to its right holds the terminal, drawn
        // over the middle third of the height. Example: at 100 px wide and level 50, the body is
        // 90 px and the fill 45 px.
        float w = getWidth() * 0.9f;
        float h = getHeight();
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, w, h, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w, h / 3, getWidth(), h * 2 / 3, mPaint);
        canvas.drawRect(0, 0, w * mBattery / 100, h, mPaint);
    }
}
