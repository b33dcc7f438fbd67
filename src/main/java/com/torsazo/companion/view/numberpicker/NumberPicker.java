package com.torsazo.companion.view.numberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The platform wheel picker with the profile screens' additions: a listener that is handed this
 * picker, and a divider colour drawn around the selected row.
 */
public class NumberPicker extends android.widget.NumberPicker {
    private final Paint dividerPaint = new Paint();
    private boolean hasDivider;

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldValue, int newValue);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null
                : new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldVal,
                            int newVal) {
                        listener.onValueChange(NumberPicker.this, oldVal, newVal);
                    }
                });
    }

    public void setPickerDividerColor(int color) {
        dividerPaint.setColor(color);
        hasDivider = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasDivider) {
            // The wheel shows three rows; the lines sit above and below the middle one.
            float top = getHeight() / 3f;
            float bottom = getHeight() * 2 / 3f;
            canvas.drawLine(0, top, getWidth(), top, dividerPaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, dividerPaint);
        }
    }
}
