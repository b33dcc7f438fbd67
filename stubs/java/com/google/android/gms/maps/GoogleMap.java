// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the Maps SDK needs Google Play
// services, absent here): keeps what is added to the map (tile overlays, polygons, markers) and
// the camera's area; the MapView draws the overlays' tiles for that area, and a snapshot is a
// drawing of the MapView.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        tileOverlays.clear();
        polygons.clear();
        markers.clear();
        view.invalidate();
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
        view.invalidate();
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    /** The map has nothing to load here: it counts as loaded once it is laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(callback::onMapLoaded);
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        view.post(() -> {
            Bitmap bitmap = null;
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    public List<TileOverlayOptions> getTileOverlays() {
        return tileOverlays;
    }

    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    LatLngBounds getCameraBounds() {
        return camera == null ? null : camera.bounds;
    }
}
