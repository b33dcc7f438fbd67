/*
 * Draws heart-rate samples as one white stroked line. setData copies the points and the time
 * window, then asks for a redraw. onDraw places each point's timestamp linearly across the width,
 * and places its value between the list's own lowest and highest values up the height. An empty
 * list, or a window whose end is not after its start, draws the empty-data placeholder instead.
 */
package com.torsazo.sleep.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.EmptyDataPainter;
import speech.sdk.SleepPoint;

/**
 * Heart rate over a span of time (a night, a sport session): a line through the points, scaled
 * from start to end across the width and from the lowest to the highest rate up the height.
 */
public class HeartRateView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds this view's own list, refilled on each setData, so later changes to the caller's list
     * don't change what is drawn. The points are joined in list order, not sorted by timestamp.
     */
    private final List<SleepPoint> points = new ArrayList<>();
    private long startTime;
    private long endTime;

    public HeartRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
    }

    public void setData(List<? extends SleepPoint> points, long startTime, long endTime) {
        this.points.clear();
        this.points.addAll(points);
        this.startTime = startTime;
        this.endTime = endTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An end at or before the start would make xScale infinite or negative, so this case draws
        // the placeholder centred in the view instead.
        if (points.isEmpty() || endTime <= startTime) {
            EmptyDataPainter.init(getContext());
            EmptyDataPainter.draw(canvas, true, getWidth() / 2f, getHeight() / 2f, true);
            return;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SleepPoint p : points) {
            min = Math.min(min, p.value);
            max = Math.max(max, p.value);
        }
        // Pixels per time unit. For example, a width of 600 over a window of 1200 gives 0.5, so a
        // point at startTime + 300 lands at x = 150.
        float xScale = getWidth() / (float) (endTime - startTime);
        // Math.max(1, …) keeps a flat series from dividing by zero; all its points then sit on the
        // bottom edge. For example, values 50..90 in a 400-high view give 10 px per beat.
        float yScale = getHeight() / (float) Math.max(1, max - min);
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            SleepPoint p = points.get(i);
            float x = (p.timestamp - startTime) * xScale;
            // Canvas y grows downward, so the value is flipped: the minimum lands at y = height
            // and the maximum at y = 0.
            float y = getHeight() - (p.value - min) * yScale;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
