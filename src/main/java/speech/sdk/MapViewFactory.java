/*
 * Finds the MapView with the given id inside parent and returns a MapViewWrapper around it as a
 * MapContainer.
 */
package speech.sdk;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

public class MapViewFactory {
    public static MapContainer create(@NonNull View parent, @IdRes int id) {
        return new MapViewWrapper().attachToView(parent, id);
    }
}
