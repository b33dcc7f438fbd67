/*
 * Draws the pulse and its change as two centred lines of text, sized in sp so they follow the
 * user's font scale. setValues stores both values and redraws. Any negative value, including the
 * initial -1, shows as "--".
 */
package com.torsazo.sleep.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The morning pulse in large figures with its change between the two readings beneath; -1 (no
 * reading) shows as "--".
 */
public class MorningPulseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pulse = -1;
    private int delta = -1;

    public MorningPulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValues(int pulse, int delta) {
        this.pulse = pulse;
        this.delta = delta;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Gives the pixel size of one sp. The pulse is drawn at 48 sp on the view's vertical
        // centre, and the change at 16 sp, 32 sp below it.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setTextSize(48 * sp);
        canvas.drawText(pulse < 0 ? "--" : pulse + " bpm", getWidth() / 2f, getHeight() / 2f, paint);
        paint.setTextSize(16 * sp);
        canvas.drawText(delta < 0 ? "--" : "± " + delta, getWidth() / 2f, getHeight() / 2f + 32 * sp, paint);
    }
}
