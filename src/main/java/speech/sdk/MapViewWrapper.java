package speech.sdk;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.maps.MapView;

/**
 * MapContainer over a MapView. A GoogleMapDrawer is created once the map has loaded.
 */
public class MapViewWrapper implements MapContainer {
    private MapView mapView;
    private MapDelegate<bbi> delegate;
    private OnMapReadyCallback readyCallback;

    public MapContainer attachToView(@NonNull View parent, @IdRes int mapViewId) {
        mapView = (MapView) parent.findViewById(mapViewId);
        mapView.a((Bundle) null);
        mapView.setClickable(false);
        mapView.a(this::onMapLoaded);
        return this;
    }

    private void onMapLoaded(bbi map) {
        setupMap(map);
    }

    @Override
    public void onStart() {
        mapView.a();
    }

    @Override
    public void onResume() {
        mapView.b();
    }

    @Override
    public void onPause() {
        mapView.c();
    }

    @Override
    public View getView() {
        return mapView;
    }

    /**
     * If the map has already loaded, the callback runs at once inside this call. Otherwise
     * setupMap calls it later, so either order works.
     */
    @Override
    public void setOnMapReadyCallback(final OnMapReadyCallback onMapReadyCallback) {
        this.readyCallback = onMapReadyCallback;
        if (delegate != null) {
            onMapReadyCallback.onMapReady(delegate);
        }
    }

    @Override
    public void onDestroy() {
        // Any lifecycle call after this throws NullPointerException.
        mapView = null;
    }

    private void setupMap(bbi map) {
        map.b().b(false);
        map.b().a(false);
        map.b().c(false);
        delegate = new GoogleMapDrawer().attach(map, this);
        if (readyCallback != null) {
            readyCallback.onMapReady(delegate);
        }
    }
}
