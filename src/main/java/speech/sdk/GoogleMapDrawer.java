/*
 * Carries out the map drawing calls on a Google map. Routes become tile overlays, and the file
 * also draws a world mask polygon, circle or bitmap markers, camera fitting and snapshots. The map
 * and container stored by attach are shared by every method. The container's view supplies the
 * Context that the tile provider needs for screen density.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.Arrays;
import java.util.List;

/**
 * MapDelegate over a GoogleMap. attach must run before any other method, or the null fields throw
 * NullPointerException.
 */
class GoogleMapDrawer implements MapDelegate<GoogleMap> {

    private GoogleMap map;

    private MapContainer container;

    /**
     * Returns this, so a caller can construct the drawer and attach it in one expression.
     */
    public MapDelegate<GoogleMap> attach(@NonNull GoogleMap googleMap, @NonNull MapContainer container) {
        this.map = googleMap;
        this.container = container;
        return this;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public void addRouteOverlay(List<RoutePoint> routePoints, List<Integer> colors, int lineWidth, int zIndex, boolean isArea) {
        // The provider keeps every point it is given. Tiles are rendered on demand after the
        // overlay is added.
        RouteTileProvider provider = new RouteTileProvider(lineWidth, container.getView().getContext(), isArea);
        // colors is read by the same index as routePoints, so it must have at least as many
        // entries, or get throws IndexOutOfBoundsException. The list order sets the order in which
        // segments join.
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint point = routePoints.get(i);
            provider.addPoint(new LatLng(point.latitude, point.longitude), colors.get(i));
        }
        // zIndex places this route among other overlays; a higher value is drawn above a lower
        // one.
        map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(zIndex));
    }

    @Override
    public void zoomToBounds(double[] bounds) {
        // bounds is read as {lat1, lat2, lng1, lng2}, giving the corners (bounds[0], bounds[2])
        // and (bounds[1], bounds[3]). The builder takes the extent of both corners, so their order
        // does not matter. Padding is 0 pixels.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds((new LatLngBounds.Builder())
                .include(new LatLng(bounds[0], bounds[2]))
                .include(new LatLng(bounds[1], bounds[3]))
                .build(), 0);
        // The camera move waits until the map has loaded, because a bounds-based update needs the
        // map laid out. A later call replaces the pending callback, so only the latest bounds are
        // applied.
        map.setOnMapLoadedCallback(() -> moveCamera(cameraUpdate));
    }

    private void moveCamera(CameraUpdate cameraUpdate) {
        map.moveCamera(cameraUpdate);
    }

    @Override
    public void drawWorldMask(int color) {
        // Nine vertices run from a top corner at (90, -180) round the rectangle between latitudes
        // -80 and 80 and longitudes -170 and 170. The result is one filled shape over almost the
        // whole world.
        LatLng points[] = new LatLng[]{
                new LatLng(90, -180),
                new LatLng(-80, -170), new LatLng(-80, 0), new LatLng(-80, 170),
                new LatLng(0, 170), new LatLng(80, 170), new LatLng(80, 0),
                new LatLng(80, -170), new LatLng(0, -170)};
        // With no stroke and zIndex 0, the mask tints the base map, and overlays with a higher
        // zIndex draw above it.
        PolygonOptions options = (new PolygonOptions().addAll(Arrays.asList(points)))
                .fillColor(color).strokeWidth(0f).zIndex(0f);
        map.addPolygon(options);
    }

    @Override
    public void addMarker(@NonNull MarkerData data) {
        // The 0.5, 0.5 anchor puts the centre of the icon on the position, not its bottom edge.
        // The icon is rendered again from data on each call.
        MarkerOptions options = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(data.latitude, data.longitude))
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromBitmap(data.renderIcon()));
        map.addMarker(options);
    }

    @Override
    public void addBitmapMarker(@NonNull MarkerData data, Bitmap bitmap) {
        // Only the position comes from data; the icon is the bitmap as given.
        MarkerOptions options = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(data.latitude, data.longitude))
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        map.addMarker(options);
    }

    @Override
    public void addBitmapMarkerCopy(@NonNull MarkerData data, Bitmap bitmap) {
        // Builds the same centred, fixed marker as addBitmapMarker, from data's position and the
        // given bitmap.
        MarkerOptions options = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(data.latitude, data.longitude))
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        map.addMarker(options);
    }

    @Override
    public void takeSnapshot(@NonNull final SnapshotCallback callback) {
        // The snapshot arrives asynchronously, and the bitmap is passed on unchanged to the
        // caller's callback.
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                callback.onSnapshotReady(snapshot);
            }
        });
    }

    @Override
    public void setLayerVisible(boolean visible) {

    }
}
