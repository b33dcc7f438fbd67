/*
 * Projects each route point once in setLocationData and keeps the projected points. onDraw fits
 * their bounding box into the view, centred and scaled evenly on both axes, then draws the line
 * and the two end dots.
 */
package com.torsazo.fitness.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.MercatorProjection;
import speech.sdk.PathPoint;
import speech.sdk.WorldPoint;

/**
 * A sport route drawn as a line (Mercator projection), scaled to fill the view with a margin and
 * kept at its own proportions; start green, end red.
 */
public class SportMapView extends View {
    private static final MercatorProjection PROJECTION = new MercatorProjection(1);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<WorldPoint> points = new ArrayList<>();

    public SportMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(3 * density);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(Color.rgb(0xf3, 0x9c, 0x12));
    }

    public void setLocationData(List<PathPoint> route) {
        points.clear();
        for (PathPoint point : route) {
            // Projection happens here rather than on each draw, so onDraw only has to scale.
            points.add(PROJECTION.project(new LatLng(point.latitude, point.longitude)));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than two points draw nothing, not even a dot.
        if (points.size() < 2) {
            return;
        }
        // The maxima start at -Double.MAX_VALUE rather than Double.MIN_VALUE, since MIN_VALUE is
        // the smallest positive double.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (WorldPoint p : points) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        float margin = 16 * getResources().getDisplayMetrics().density;
        // The tiny floor keeps a route with no extent on one axis from dividing by zero; the other
        // axis then sets the scale.
        double width = Math.max(maxX - minX, 1e-12);
        double height = Math.max(maxY - minY, 1e-12);
        // Taking the smaller ratio keeps the route's proportions. For a 400 by 300 px view, a 16
        // px margin and a route 2 by 1 wide, the scale is min(368/2, 268/1) = 184, so the route is
        // drawn 368 by 184 at left 16 and top 58.
        double scale = Math.min((getWidth() - 2 * margin) / width, (getHeight() - 2 * margin) / height);
        double left = (getWidth() - width * scale) / 2;
        double top = (getHeight() - height * scale) / 2;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = (float) (left + (points.get(i).x - minX) * scale);
            float y = (float) (top + (points.get(i).y - minY) * scale);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, line);
        WorldPoint first = points.get(0);
        WorldPoint last = points.get(points.size() - 1);
        dot.setColor(Color.rgb(0x2e, 0xcc, 0x71));
        // The end dots have a radius of twice the stroke width and use the same offset and scale
        // as the path.
        canvas.drawCircle((float) (left + (first.x - minX) * scale), (float) (top + (first.y - minY) * scale), line.getStrokeWidth() * 2, dot);
        dot.setColor(Color.rgb(0xe7, 0x4c, 0x3c));
        canvas.drawCircle((float) (left + (last.x - minX) * scale), (float) (top + (last.y - minY) * scale), line.getStrokeWidth() * 2, dot);
    }
}
