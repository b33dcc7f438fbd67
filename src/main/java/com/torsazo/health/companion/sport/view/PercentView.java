/*
 * Draws a progress gauge: a half-ellipse arc across the lower half of the view, filled beneath
 * with a vertical gradient, and a circle holding the sport icon that rides along the arc to the
 * given percent with the percent label above it. setPercent loads the icon, sizes the circle to
 * enclose it and measures the label. onSizeChanged rebuilds the arc path and gradients for the new
 * size. onDraw places the circle on the arc and keeps the circle and label inside the view.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.fitness.core.data.pojo.SportType;

import speech.sdk.FontHelper;
import com.torsazo.companion.R;
import speech.sdk.SportTypeConfig;

public class PercentView extends View {
    private RectF arcBounds = new RectF();
    private Rect textBounds = new Rect();
    private Path arcPath = new Path();
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient circleGradient;
    private LinearGradient arcGradient;
    private int percent;
    private Drawable icon;
    /**
     * Stays 30 px until setPercent resizes it from the icon.
     */
    private int circleRadius = 30;
    private int spacing = 10;
    private String percentText;
    private float circleX;
    private float circleY;

    public PercentView(Context context) {
        this(context, null);
    }

    public PercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResources();
    }

    public void setPercent(int percent, SportType sportType) {
        this.percent = percent;
        // Expects an entry for sportType in the shared config; its icon's larger side sets the
        // circle size.
        int iconId = SportTypeConfig.getInstance().getEntries().get(sportType).iconRes;
        icon = ContextCompat.getDrawable(getContext(), iconId);
        int maxLine = Math.max(icon.getIntrinsicHeight(), icon.getIntrinsicWidth());
        // The radius is half the icon's larger side times the square root of 2, so a square icon
        // fits inside the circle; a 48 px icon gives sqrt(24 * 24 * 2) = 33.9, cast to 33.
        circleRadius = (int) (Math.sqrt(Math.pow(maxLine / 2, 2) * 2.0f));
        percentText = this.percent + getResources().getString(R.string.health_sport_detail_progress_unit);
        textPaint.getTextBounds(percentText, 0, percentText.length(), textBounds);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke gradient is built only on the first size change and runs diagonally from the
        // top-left to the bottom-right corner of the measured view.
        if (circleGradient == null) {
            circleGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + getMeasuredWidth(), getPaddingTop() + getMeasuredHeight(),
                    getResources().getColor(R.color.health_sport_percent_start),
                    getResources().getColor(R.color.health_sport_percent_end),
                    Shader.TileMode.CLAMP);
            strokePaint.setShader(circleGradient);
        }
        // The ellipse occupies the lower half of the view, so its center is at 3h/4 with a
        // horizontal radius of w/2 and a vertical radius of h/4.
        arcBounds.set(0, h / 2, w, h);
        arcPath.reset();
        // Starting at -180 and sweeping 180 degrees traces the upper half of the ellipse, from the
        // left end over the top to the right end.
        arcPath.addArc(arcBounds, -180, 180);
        // These lines run down to the bottom corners so the filled path covers the whole area
        // under the arc.
        arcPath.lineTo(w, h);
        arcPath.lineTo(0, h);
        // Unlike the stroke gradient, the fill gradient is rebuilt on every size change and runs
        // straight down the view.
        arcGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(), getPaddingLeft(),
                getPaddingTop() + getMeasuredHeight(),
                getResources().getColor(R.color.health_sport_percent_top),
                getResources().getColor(R.color.health_sport_percent_bottom),
                Shader.TileMode.CLAMP);
        fillPaint.setShader(arcGradient);
    }

    private void loadResources() {
        Resources resources = getResources();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(resources.getColor(R.color.health_sport_percent_start));
        strokePaint.setStrokeWidth(resources.getDimensionPixelOffset(R.dimen.health_sport_detail_info_icon_padding));
        circlePaint.setColor(resources.getColor(R.color.health_sport_percent_end));
        circlePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(resources.getColor(android.R.color.white));
        FontHelper.applyTypeface(getContext(), textPaint);
        spacing = resources.getDimensionPixelSize(R.dimen.health_common_space_tiny);
        // Until setPercent runs, the label reads 0 followed by the unit, and its bounds are still
        // empty.
        percentText = percent + getResources().getString(R.string.health_sport_detail_progress_unit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        canvas.drawArc(arcBounds, -180, 180, false, strokePaint);
        canvas.drawPath(arcPath, fillPaint);
        // Values above 100 are clamped for positioning, so the circle never runs past the arc's
        // right end.
        float percent = (this.percent >= 100) ? 100 : this.percent;
        circleX = width * percent / 100;
        // For example, at 50 inner is 1, so circleY is height / 2, the arc's top. At 0 or 100
        // inner is 0, so circleY is 3 * height / 4, the arc's ends.
        double inner = 1 - Math.pow(1 - 2 * percent / 100, 2);
        // This is the ellipse equation solved for y with x at percent of the width; at 25, inner
        // is 0.75, giving 3h/4 minus about 0.217h.
        circleY = height * 3 / 4 - height / 4 * (float) Math.sqrt(inner);
        // At 100 or more the circle moves in by its radius so it stays inside the right edge, and
        // drops by spacing to sit lower on the arc.
        if (this.percent >= 100) {
            circleX -= circleRadius;
            circleY += spacing;
        }
        // Near the left end the circle is pinned one radius in from the edge and likewise dropped
        // by spacing.
        if (circleX <= circleRadius) {
            circleX = circleRadius;
            circleY += spacing;
        }
        // A negative percent draws only the arc, with no circle, icon or label.
        if (this.percent >= 0) {
            canvas.drawCircle(circleX, circleY, circleRadius, circlePaint);
            if (icon != null) {
                int iconW = icon.getIntrinsicWidth();
                int iconH = icon.getIntrinsicHeight();
                icon.setBounds((int) circleX - iconW / 2, (int) circleY - iconH / 2, (int) circleX + iconW / 2, (int) circleY + iconH / 2);
                icon.draw(canvas);
            }
            float w = textBounds.width();
            float x = circleX - w / 2;
            // The label is centered over the circle, then shifted so it stays within the view's
            // left and right edges.
            if (x < 0) {
                x = 0;
            } else if (x + w > width) {
                x = width - w;
            }
            // The baseline sits spacing above the circle's top, so the text is drawn entirely
            // above the circle.
            canvas.drawText(percentText, x, circleY - circleRadius - spacing, textPaint);
        }
    }
}
