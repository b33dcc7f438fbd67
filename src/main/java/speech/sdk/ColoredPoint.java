/*
 * Pairs a route color with a position that is projected once, when constructed, into unit-scale
 * Mercator world coordinates.
 */
package speech.sdk;

import com.google.android.gms.maps.model.LatLng;

public class ColoredPoint {
    private WorldPoint point;

    private int color;

    /**
     * Scale 1 keeps coordinates within 0 to 1; for example, longitude 0 gives x 0.5.
     */
    private static final MercatorProjection PROJECTION = new MercatorProjection(1);

    public ColoredPoint(LatLng latLng, int color) {
        this.point = PROJECTION.project(latLng);
        this.color = color;
    }

    public WorldPoint getPoint() {
        return point;
    }

    public int getColor() {
        return color;
    }
}
