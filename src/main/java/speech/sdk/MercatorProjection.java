package speech.sdk;

import com.google.android.gms.maps.model.LatLng;

/**
 * Implements the Mercator projection.
 */
public class MercatorProjection {

    private final double scale;

    /**
     * Creates a new projection with the given scale.
     *
     * @param scale scale for the world coordinate system.
     */
    public MercatorProjection(double scale) {
        this.scale = scale;
    }

    /**
     * Projects the given position to a {@link WorldPoint}.
     *
     * @param latLng the position to project.
     * @return the projected {@link WorldPoint}.
     */
    public WorldPoint project(LatLng latLng) {
        double x,y;
        // Longitude -180 maps to 0, 0 to 0.5, 90 to 0.75 and 180 to 1.
        x = latLng.longitude / 360 + 0.5;
        double sinY = Math.sin(Math.toRadians(latLng.latitude));
        // The equator gives 0.5, and y shrinks northward. Latitude ±90 divides by zero and gives
        // an infinite y.
        y = Math.log((sinY + 1) / (1 - sinY)) * 0.5 / -(2 * Math.PI) + 0.5;
        return new WorldPoint(x * scale, y * scale);
    }
}
