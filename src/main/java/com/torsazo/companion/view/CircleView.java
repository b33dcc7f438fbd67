/*
 * Draws a filled, anti-aliased circle in the middle of the view, with a colour and radius that can
 * be set. onMeasure saves the chosen width and height in fields, and onDraw uses them to find the
 * centre, so drawing depends on a measure pass having run first. When the parent does not fix a
 * size, the view asks for the circle's diameter plus padding, capped by the parent's limit under
 * AT_MOST.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Canvas 下的圆形 View
 * */
public class CircleView extends View {
    /** 圆形的颜色 */
    private int circleColor = Color.RED;
    /** 圆形的半径 */
    private float circleRadius = 7;
    /** 画笔 */
    private Paint paint;
    /** 宽度 */
    private int measuredWidth;
    /** 高度 */
    private int measuredHeight;

    public CircleView(Context context) {
        super(context);
        initPaint();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        // invalidate schedules a redraw, so the new colour shows up at the next onDraw.
        invalidate();
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    /** 画笔初始化 */
    private void initPaint() {
        // A single Paint is kept and reused, and onDraw sets its colour and anti-aliasing again on
        // every pass.
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 设置画笔的颜色和抗锯齿
        paint.setColor(circleColor);
        paint.setAntiAlias(true);
        // 在 View 的中心绘制一个实心圆
        canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, circleRadius,
                paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置 View 的宽高为实际的宽高
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;
        if (specMode != MeasureSpec.EXACTLY) {
            // The cast applies to the radius before doubling, so a radius of 7.6 becomes 7 and the
            // wanted width is 14 plus left and right padding.
            result = (int) circleRadius * 2 + getPaddingLeft()
                    + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST the wanted size is clipped to the parent's size, so a wish of 14
                // with a limit of 10 gives 10, while UNSPECIFIED keeps the wish unchanged.
                result = Math.min(result, specSize);
            }
        }
        // Saved for onDraw, which centres the circle at half this value; padding counts toward the
        // size but does not shift the centre.
        measuredWidth = result;
        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;
        if (specMode != MeasureSpec.EXACTLY) {
            // Mirrors measureWidth, using top and bottom padding instead of left and right.
            result = (int) circleRadius * 2 + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        measuredHeight = result;
        return result;
    }
}
