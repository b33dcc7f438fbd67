/*
 * A map view holder whose owner forwards its screen's lifecycle calls, and which hands back a
 * MapDelegate once the map is ready.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.view.View;

public interface MapContainer {
    void onStart();

    void setOnMapReadyCallback(final OnMapReadyCallback callback);

    void onResume();

    void onPause();

    View getView();

    void onDestroy();

    interface OnMapReadyCallback {
        void onMapReady(@NonNull final MapDelegate map);
    }
}
