/*
 * Drawing operations that a screen performs on a map without depending on the map library behind
 * it. The type parameter names the underlying map type. Snapshots come back through
 * SnapshotCallback.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.util.List;

public interface MapDelegate<T> {
    void clear();

    void addRouteOverlay(List<RoutePoint> points, List<Integer> colors, int width, int zIndex, boolean isArea);

    /**
     * GoogleMapDrawer reads bounds as two latitudes followed by two longitudes.
     */
    void zoomToBounds(double[] bounds);

    void drawWorldMask(int color);

    void addMarker(@NonNull MarkerData data);

    void addBitmapMarker(@NonNull MarkerData data, Bitmap bitmap);

    void addBitmapMarkerCopy(@NonNull MarkerData data, Bitmap bitmap);

    void takeSnapshot(@NonNull SnapshotCallback callback);

    /** The share page's name for takeSnapshot. */
    default void snapshot(@NonNull SnapshotCallback callback) {
        takeSnapshot(callback);
    }

    void setLayerVisible(boolean visible);

    /**
     * Receives the captured map image asynchronously.
     */
    interface SnapshotCallback {
        void onSnapshotReady(Bitmap bitmap);
    }
}
