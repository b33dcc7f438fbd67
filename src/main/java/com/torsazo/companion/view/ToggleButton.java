/*
 * Draws a pill-shaped switch and keeps its on/off state in toggleOn. A tap goes through the click
 * listener, which flips the state and then reports the new value. Every programmatic setter goes
 * straight to setToggle, which only stores the state and redraws.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The settings switch: a track with a knob. A tap flips it and tells the listener; the code sets it
 * with setToggleOn/Off or toggleOn/Off, which don't call the listener (the screens put a switch back
 * from inside their listener, and restore it before the listener is set).
 */
public class ToggleButton extends View {
    /**
     * Track colour while on; OFF_COLOR is the track while off, and the knob is always white.
     */
    private static final int ON_COLOR = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int OFF_COLOR = Color.rgb(0xdd, 0xdd, 0xdd);

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips first, so the listener is handed the new state: a tap on an off switch
                // calls onToggle(true).
                setToggle(!toggleOn);
                if (listener != null) {
                    listener.onToggle(toggleOn);
                }
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public void setToggleOn() {
        setToggle(true);
    }

    public void setToggleOff() {
        setToggle(false);
    }

    public void toggleOn() {
        setToggle(true);
    }

    public void toggleOff() {
        setToggle(false);
    }

    /**
     * Shared by all four public setters; it never calls the listener, so a screen can reset the
     * switch inside onToggle without looping.
     */
    private void setToggle(boolean on) {
        toggleOn = on;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 by 30 dp; resolveSize keeps an exact size from the parent and caps this at
        // an at-most bound. At density 2 that is 100 by 60 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        rect.set(0, 0, w, h);
        // A corner radius of half the height rounds both ends into semicircles.
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        float r = h / 2 - 2;
        // The knob sits half a height in from the chosen end, with a radius 2 px under the half
        // height. For a 100 by 60 px switch it is at x 70 when on and x 30 when off, with radius
        // 28.
        canvas.drawCircle(toggleOn ? w - h / 2 : h / 2, h / 2, r, paint);
    }
}
