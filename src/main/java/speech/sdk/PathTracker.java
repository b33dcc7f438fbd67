/*
 * Draws a route on a map from PathPoints. The constructor starts the MapContainer and registers
 * for the map. Both onMapReady and setPath call draw, and draw does nothing until it has a map and
 * a non-empty path, so these two may arrive in either order. Each draw clears the map and rebuilds
 * the line, the markers, the label and the camera bounds. The lifecycle methods only forward to
 * the container.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a sport record's route on a map: the line coloured by speed (slow green to fast red),
 * start and end markers, the distance beside the end, and the camera over the whole route. In
 * share mode the world outside is not masked.
 */
public class PathTracker implements MapContainer.OnMapReadyCallback {
    private static final int SLOW = Color.rgb(0x2e, 0xcc, 0x71);
    private static final int FAST = Color.rgb(0xe7, 0x4c, 0x3c);

    private final Context context;
    private final MapContainer container;
    private final SportType sportType;
    private MapDelegate map;
    private List<PathPoint> path;
    private String label;
    private boolean shareMode;

    public PathTracker(Context context, MapContainer container, SportType sportType) {
        this.context = context;
        this.container = container;
        this.sportType = sportType;
        // Starts the container before asking for the map; onMapReady may arrive later, and draw
        // waits for it.
        container.onStart();
        container.setOnMapReadyCallback(this);
    }

    @Override
    public void onMapReady(MapDelegate map) {
        this.map = map;
        draw();
    }

    public MapDelegate getMap() {
        return map;
    }

    /**
     * Only read by draw, so a change shows on the next setPath or onMapReady.
     */
    public void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
    }

    public void setPath(List<PathPoint> points, String label) {
        this.path = points;
        this.label = label;
        draw();
    }

    public void showPath(List<PathPoint> points, String label) {
        setPath(points, label);
    }

    private void draw() {
        // With no map yet or no points there is nothing to fit the camera to, so the current
        // drawing stays.
        if (map == null || path == null || path.isEmpty()) {
            return;
        }
        map.clear();
        if (!shareMode) {
            map.drawWorldMask(Color.argb(0x40, 0, 0, 0));
        }
        float min = Float.MAX_VALUE;
        // Max starts at 0 and min at the largest float, so the first point sets both.
        float max = 0f;
        for (PathPoint point : path) {
            min = Math.min(min, point.speed);
            max = Math.max(max, point.speed);
        }
        List<RoutePoint> route = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Holds minimum latitude, maximum latitude, minimum longitude and maximum longitude,
        // started at the opposite extremes so that the first point replaces each of them.
        double[] bounds = {90, -90, 180, -180};
        for (PathPoint point : path) {
            route.add(new RoutePoint(point.latitude, point.longitude));
            // Scales the speed into 0..1 between the slowest and fastest point: with speeds 4, 10
            // and 16, the point at 10 gets 0.5. When all speeds are equal, every segment gets 0,
            // the slow colour.
            colors.add(blend(max > min ? (point.speed - min) / (max - min) : 0f));
            bounds[0] = Math.min(bounds[0], point.latitude);
            bounds[1] = Math.max(bounds[1], point.latitude);
            bounds[2] = Math.min(bounds[2], point.longitude);
            bounds[3] = Math.max(bounds[3], point.longitude);
        }
        float density = context.getResources().getDisplayMetrics().density;
        // The line is 3 dp wide, converted to pixels with the screen density.
        map.addRouteOverlay(route, colors, Math.round(3 * density), 1, false);
        PathPoint start = path.get(0);
        PathPoint end = path.get(path.size() - 1);
        map.addMarker(marker(start, SLOW));
        // The end marker is kept in a variable so that the label bitmap can be placed at the same
        // point.
        MarkerData last = marker(end, FAST);
        map.addMarker(last);
        if (label != null) {
            map.addBitmapMarker(last, labelBitmap(label, density));
        }
        map.zoomToBounds(bounds);
    }

    private MarkerData marker(PathPoint point, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        return new MarkerData.Builder().setLatitude(point.latitude).setLongitude(point.longitude)
                .setRadius(Math.round(8 * density)).setInnerRadius(Math.round(5 * density))
                .setOuterColor(Color.WHITE).setInnerColor(color).build();
    }

    private static Bitmap labelBitmap(String text, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * density);
        paint.setColor(Color.BLACK);
        // A 1 px margin on each side keeps antialiased edges inside the bitmap.
        int width = (int) Math.ceil(paint.measureText(text)) + 2;
        int height = (int) Math.ceil(paint.descent() - paint.ascent()) + 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so a baseline of 1 - ascent puts the top of the text at the 1 px
        // margin.
        new Canvas(bitmap).drawText(text, 1, 1 - paint.ascent(), paint);
        return bitmap;
    }

    /**
     * Interpolates each channel linearly from SLOW to FAST. At fraction 0.5, red is 0x2e + (0xe7 -
     * 0x2e) * 0.5 = 46 + 92.5, which rounds to 139.
     */
    private static int blend(float fraction) {
        return Color.rgb(
                Math.round(Color.red(SLOW) + (Color.red(FAST) - Color.red(SLOW)) * fraction),
                Math.round(Color.green(SLOW) + (Color.green(FAST) - Color.green(SLOW)) * fraction),
                Math.round(Color.blue(SLOW) + (Color.blue(FAST) - Color.blue(SLOW)) * fraction));
    }

    public void resume() {
        container.onResume();
    }

    public void pause() {
        container.onPause();
    }

    public void release() {
        container.onDestroy();
    }

    /**
     * These lifecycle-named methods call resume, pause and release, which forward to the
     * container.
     */
    public void onResume() {
        resume();
    }

    public void onPause() {
        pause();
    }

    public void onDestroy() {
        release();
    }
}
