/*
 * Wraps a MapView found in a parent view, passes lifecycle calls to it, and turns the GoogleMap
 * that loads asynchronously into a GoogleMapDrawer. Whichever of map load and
 * setOnMapReadyCallback happens second hands the delegate to the callback, so callers may register
 * before or after the map is ready.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

public class MapViewWrapper implements MapContainer {
    private MapView mapView;
    private MapDelegate<GoogleMap> delegate;
    private OnMapReadyCallback readyCallback;

    public MapContainer attachToView(@NonNull View parent, @IdRes int mapViewId) {
        mapView = (MapView) parent.findViewById(mapViewId);
        // MapView needs onCreate before any other lifecycle call. A null Bundle means no saved
        // state is restored.
        mapView.onCreate((Bundle) null);
        mapView.setClickable(false);
        // The map arrives later through onMapLoaded. Until then delegate stays null.
        mapView.getMapAsync(this::onMapLoaded);
        return this;
    }

    private void onMapLoaded(GoogleMap map) {
        setupMap(map);
    }

    @Override
    public void onStart() {
        mapView.onStart();
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void setOnMapReadyCallback(final OnMapReadyCallback onMapReadyCallback) {
        this.readyCallback = onMapReadyCallback;
        // If the map has already loaded, the callback fires now. Otherwise setupMap fires it when
        // loading ends.
        if (delegate != null) {
            onMapReadyCallback.onMapReady(delegate);
        }
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // After this, every lifecycle method and getView meet a null mapView, so onDestroy must be
        // the last call.
        mapView = null;
    }

    /**
     * UI controls are turned off before the delegate is created, and the delegate exists before
     * any registered callback is told.
     */
    private void setupMap(GoogleMap map) {
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        delegate = new GoogleMapDrawer().attach(map, this);
        if (readyCallback != null) {
            readyCallback.onMapReady(delegate);
        }
    }
}
