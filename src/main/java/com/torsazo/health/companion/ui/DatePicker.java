/*
 * Draws a horizontal strip of labels from displayedValues, with the label at value in the middle.
 * Values run from minValue to maxValue, and label i is displayedValues[i - minValue]. Touch drags
 * build up a pixel offset, and each full cell width turns into one step through changeValueByOne,
 * which alone notifies the value listener. setValue, setMinValue and setMaxValue adjust the value
 * without telling the value listener. The offset also shifts the drawing, so labels follow the
 * finger until release snaps them back.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal picker of labelled values (days, weeks or months), in the manner of NumberPicker:
 * the selected label sits in the middle, its neighbours beside it, indecseNumber labels in view.
 * Dragging moves it one value per cell; the listeners hear the scroll state (0 idle, 1 touch
 * scroll) and each value change.
 */
public class DatePicker extends View {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_TOUCH_SCROLL = 1;

    public interface OnScrollListener {
        void onScroll(DatePicker v, int scrollState);
    }

    public interface OnValueChangedListener {
        void onValueChanged(DatePicker v, int oldVal, int newVal);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnScrollListener scrollListener;
    private OnValueChangedListener valueListener;
    /**
     * Indexed from minValue, so entry 0 is the label of minValue.
     */
    private String[] displayedValues;
    private int minValue;
    private int maxValue;
    private int value;
    /**
     * When set, stepping past one end lands on the other end instead of stopping.
     */
    private boolean wrap;
    /**
     * Count of label cells across the width; the default of 3 shows the selected label with one
     * neighbour on each side.
     */
    private int indecseNumber = 3;
    /**
     * Touch x at the previous event, used to compute each move's delta.
     */
    private float lastX;
    /**
     * Pixels dragged but not yet turned into a value step; it shifts the labels while drawing.
     */
    private float offset;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                getResources().getDisplayMetrics()));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        valueListener = listener;
    }

    public void setDisplayedValues(String[] values) {
        displayedValues = values;
        invalidate();
    }

    public void setMinValue(int minValue) {
        // Only raises the current value when it is below the new minimum. For example, value 0
        // with setMinValue(5) becomes 5, and no listener is told.
        this.minValue = minValue;
        value = Math.max(value, minValue);
    }

    public void setMaxValue(int maxValue) {
        // Only lowers the value when it is above the new maximum. The view is not invalidated
        // here.
        this.maxValue = maxValue;
        value = Math.min(value, maxValue);
    }

    public void setWrapSelectorWheel(boolean wrap) {
        this.wrap = wrap;
    }

    /** How many labels are in view at once. */
    public void setIndecseNumber(int number) {
        indecseNumber = number;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /** Sets the value without telling the value listener, as NumberPicker.setValue does. */
    public void setValue(int value) {
        this.value = clamp(value);
        invalidate();
    }

    /** One value up or down, told to the value listener. */
    public void changeValueByOne(boolean increment) {
        int old = value;
        // Without wrap, stepping past an end leaves the value unchanged and sends no event,
        // because old equals value.
        value = clamp(value + (increment ? 1 : -1));
        invalidate();
        if (old != value && valueListener != null) {
            valueListener.onValueChanged(this, old, value);
        }
    }

    public void smoothScroll(boolean increment) {
        // There is no animation: the value moves one step at once, exactly as changeValueByOne.
        changeValueByOne(increment);
    }

    private int clamp(int v) {
        // Any value out of range maps to one end, not by modulo. With min 0, max 6 and wrap on, 7
        // gives 0, -1 gives 6 and setValue(10) also gives 0.
        if (v > maxValue) {
            return wrap ? minValue : maxValue;
        }
        if (v < minValue) {
            return wrap ? maxValue : minValue;
        }
        return v;
    }

    private float cellWidth() {
        // Width divided by the label count, with the count floored at 1. For example, width 300
        // with 3 labels gives cells of 100 px.
        return getWidth() / (float) Math.max(1, indecseNumber);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                offset = 0;
                // Returning true claims the gesture so the move and up events arrive here.
                notifyScroll(SCROLL_STATE_TOUCH_SCROLL);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getX() - lastX;
                lastX = event.getX();
                // Dragging right shows earlier values, as the labels move with the finger.
                while (Math.abs(offset) >= cellWidth() && cellWidth() > 0) {
                    // A leftward drag (negative offset) steps up, a rightward one steps down. For
                    // example, with 100 px cells an offset of -250 gives two increments and leaves
                    // -50. The cellWidth() > 0 test stops an endless loop while the view has no
                    // width yet.
                    changeValueByOne(offset < 0);
                    // Moves the offset one cell toward zero, leaving only the part of the drag not
                    // yet stepped.
                    offset += offset < 0 ? cellWidth() : -cellWidth();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The unfinished part of a drag is dropped, so the labels snap back to their
                // cells.
                offset = 0;
                invalidate();
                notifyScroll(SCROLL_STATE_IDLE);
                // A click is reported only when the finger lifts, not on cancel.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void notifyScroll(int state) {
        if (scrollListener != null) {
            scrollListener.onScroll(this, state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (displayedValues == null) {
            return;
        }
        float cell = cellWidth();
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent puts the baseline where the glyphs sit in the middle of the height.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        // An odd count such as 3 draws cells -1 to 1. An even count such as 4 gives half 2 and
        // draws five labels, -2 to 2.
        int half = indecseNumber / 2;
        for (int i = -half; i <= half; i++) {
            int index = value + i;
            // Neighbours outside the range are left blank even when wrap is on, and indexes beyond
            // the array are skipped.
            if (index < minValue || index > maxValue || index - minValue >= displayedValues.length) {
                continue;
            }
            // The selected label is opaque white and bold; the others are white with alpha 0x99.
            paint.setColor(i == 0 ? Color.WHITE : 0x99FFFFFF);
            paint.setFakeBoldText(i == 0);
            // x is the centre plus i whole cells, shifted by the drag offset.
            canvas.drawText(displayedValues[index - minValue], getWidth() / 2f + i * cell + offset, y, paint);
        }
    }
}
