// Stand-in for Google Maps' com.google.android.gms.maps.MapView (the Maps SDK needs Google Play
// services, absent here): a plain view holding one GoogleMap; it draws no base map, only the tiles
// of the map's tile overlays over the camera's area (Web Mercator, 256 px per tile at zoom 0).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

public class MapView extends FrameLayout {
    private static final int MAX_ZOOM = 21;
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * This lifecycle call does nothing here, and neither do onStart, onResume, onPause and
     * onDestroy. The SDK needs each of them forwarded to create, show and release the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    private static double worldX(double longitude) {
        return longitude / 360 + 0.5;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLngBounds bounds = map.getCameraBounds();
        if (bounds == null || map.getTileOverlays().isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        double minX = worldX(bounds.southwest.longitude);
        double maxX = worldX(bounds.northeast.longitude);
        double minY = worldY(bounds.northeast.latitude);
        double maxY = worldY(bounds.southwest.latitude);
        // the largest zoom at which the area fits the view
        int zoom = 0;
        // The zoom is chosen from the camera's bounds alone; the padding given to
        // CameraUpdateFactory.newLatLngBounds is kept but never applied, while the SDK leaves that
        // many pixels free on each side.
        while (zoom < MAX_ZOOM && (maxX - minX) * 256 * Math.pow(2, zoom + 1) <= getWidth()
                && (maxY - minY) * 256 * Math.pow(2, zoom + 1) <= getHeight()) {
            zoom++;
        }
        int tiles = 1 << zoom;
        double worldPx = 256d * tiles;
        double left = getWidth() / 2d - (minX + maxX) / 2 * worldPx;
        double top = getHeight() / 2d - (minY + maxY) / 2 * worldPx;
        for (TileOverlayOptions overlay : map.getTileOverlays()) {
            TileProvider provider = overlay.getTileProvider();
            for (int x = (int) (minX * tiles); x <= Math.min(tiles - 1, (int) (maxX * tiles)); x++) {
                for (int y = (int) (minY * tiles); y <= Math.min(tiles - 1, (int) (maxY * tiles)); y++) {
                    Tile tile = provider.getTile(x, y, zoom);
                    if (tile == null || tile == TileProvider.NO_TILE || tile.data == null) {
                        continue;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    if (bitmap != null) {
                        float l = (float) (left + x * 256d);
                        float t = (float) (top + y * 256d);
                        canvas.drawBitmap(bitmap, null, new RectF(l, t, l + 256, t + 256), null);
                        bitmap.recycle();
                    }
                }
            }
        }
    }
}
