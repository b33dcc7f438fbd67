/*
 * Draws a colored route as map tiles. Points are projected into unit Mercator world coordinates.
 * For each tile requested, the segments between consecutive points are drawn with a gradient from
 * one point's color to the next, then returned as PNG. The bounds of all points are computed on
 * the first getTile and kept, so points must be added before tiles are requested: points added
 * later do not widen the stored bounds. Area routes are drawn dashed, and tiles that miss the
 * route's bounding box return NO_TILE.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Render route overlay
 */
public class RouteTileProvider implements TileProvider {
    /**
     * List order is route order. Each point is joined only to the points just before and after it.
     */
    private List<ColoredPoint> points = new ArrayList<>();

    /** Line width used for the stroke and the dash intervals. */
    private final int lineWidth;

    /** The tile size in pixels. */
    private final int tileSize;

    private final boolean dashed;

    private Bounds bounds;

    public RouteTileProvider(int width, Context context, boolean isArea) {
        this.lineWidth = width;
        // The tile is 512 density-independent pixels converted to pixels; a density of 2 gives
        // 1024-pixel tiles.
        this.tileSize = (int)(512 * context.getResources().getDisplayMetrics().density);
        this.dashed = isArea;
    }

    public void addPoint(LatLng latLng, int color) {
        points.add(new ColoredPoint(latLng, color));
    }

    private void rebuildBounds() {
        bounds = computeBounds(points);
    }

    /**
     * Needs at least one point. With an empty collection the first iterator.next throws
     * NoSuchElementException. The result is the smallest box in world coordinates that holds every
     * point.
     */
    private static Bounds computeBounds(Collection<ColoredPoint> coloredPoints) {
        Bounds bounds;
        Iterator<ColoredPoint> iterator = coloredPoints.iterator();
        ColoredPoint point = iterator.next();
        double minX = point.getPoint().x;
        double maxX = point.getPoint().x;
        double minY = point.getPoint().y;
        double maxY = point.getPoint().y;
        while (iterator.hasNext()) {
            point = iterator.next();
            WorldPoint worldPoint = point.getPoint();
            double x = worldPoint.x;
            double y = worldPoint.y;

            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        bounds = new Bounds(minX, maxX, minY, maxY);
        return bounds;
    }

    /**
     * Renders the route part that falls into the given tile.
     *
     * @param x    The tile number x
     * @param y    The tile number y
     * @param zoom The zoom level
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // This local shadows the pixel-size field and holds the share of the world that one tile
        // spans. At zoom 2 it is 0.25, so tile (1, 2) covers x from 0.25 to 0.5 and y from 0.5 to
        // 0.75.
        double tileSize = 1d / Math.pow(2, zoom);
        Bounds tileBounds = new Bounds(
                x * tileSize,
                (x + 1) * tileSize,
                y * tileSize,
                (y + 1) * tileSize
        );
        // Bounds are built lazily on the first tile request, when all points are expected to be in
        // place.
        if (bounds == null) rebuildBounds();
        if (!tileBounds.intersects(new Bounds(bounds.minX, bounds.maxX, bounds.minY, bounds.maxY))) {
            return NO_TILE;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = renderSegments(tileSize, tileBounds.minX, tileBounds.minY);
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
        byte[] byteArray = stream.toByteArray();
        // The tile's declared size uses the pixel field, which matches the bitmap renderSegments
        // creates.
        return new Tile(this.tileSize, this.tileSize, byteArray);
    }

    /**
     * tileSize is the tile's span in the world; x and y are its top-left corner. A point becomes
     * pixels as pixelSize * (world - corner) / span. Example: at zoom 1 the span is 0.5, so with
     * 512-pixel tiles a point at x 0.25 in tile 0 lands at 512 * 0.25 / 0.5 = 256.
     */
    private Bitmap renderSegments(double tileSize, double x, double y) {
        Paint paint = new Paint();
        Bitmap overlay = Bitmap.createBitmap(this.tileSize, this.tileSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(overlay);
        boolean showPoint = false;
        List<Segment> segments = new ArrayList<>();


        canvas.drawARGB(0, 0, 0, 0);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The stroke is 1.5 times the line width. Dashes are 3 times on and 2 times off, so width
        // 4 gives a 6-pixel stroke with 12-pixel dashes and 8-pixel gaps.
        paint.setStrokeWidth((float) (lineWidth * 1.5));
        if (dashed) {
            paint.setPathEffect(new DashPathEffect(new float[]{lineWidth * 3f, lineWidth * 2f}, 0));
        }
        // A route with one point has no segment, so it is drawn as a single dot. The round cap and
        // stroke width set the dot's size.
        if (points.size() < 2) {
            showPoint = true;
        }
        if (showPoint) {
            WorldPoint firstPoint = points.get(0).getPoint();
            double pixelX = this.tileSize * (firstPoint.x - x);
            double pixelY = this.tileSize * (firstPoint.y - y);
            paint.setColor(points.get(0).getColor());
            canvas.drawPoint((float) (pixelX / tileSize), (float) (pixelY / tileSize), paint);
        } else {
            // n points give n - 1 segments. Endpoints may lie outside this tile, and the canvas
            // clips the parts that fall beyond its edges.
            for (int i = 0; i < points.size() - 1; i++) {
                WorldPoint start = points.get(i).getPoint();
                WorldPoint end = points.get(i + 1).getPoint();
                int startColor = points.get(i).getColor();
                int endColor = points.get(i + 1).getColor();

                double startPixelX = this.tileSize * (start.x - x);
                double startPixelY = this.tileSize * (start.y - y);
                double endPixelX = this.tileSize * (end.x - x);
                double endPixelY = this.tileSize * (end.y - y);

                Segment segment = new Segment();
                segment.startX = (float) (startPixelX / tileSize);
                segment.startY = (float) (startPixelY / tileSize);
                segment.endX = (float) (endPixelX / tileSize);
                segment.endY = (float) (endPixelY / tileSize);
                segment.startColor = startColor;
                segment.endColor = endColor;
                segments.add(segment);
            }

            for (Segment segment : segments) {
                // The gradient runs along the segment from the start color to the end color. CLAMP
                // keeps the end colors past the endpoints, which covers the round caps.
                paint.setShader(new LinearGradient(
                        segment.startX, segment.startY,
                        segment.endX, segment.endY,
                        segment.startColor, segment.endColor,
                        Shader.TileMode.CLAMP));
                // While a shader is set, the shader supplies the stroke's colors.
                paint.setColor(segment.startColor);
                canvas.drawLine(segment.startX, segment.startY,
                        segment.endX, segment.endY,
                        paint);
            }
        }
        return overlay;
    }

    /**
     * One line piece in this tile's pixel coordinates, with the colors of its two end points.
     */
    static class Segment {
        float startX;
        float endX;
        float startY;
        float endY;
        int startColor;
        int endColor;

        private Segment() {
        }
    }
}
