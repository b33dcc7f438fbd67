package speech.sdk;

/**
 * A point of a sport route on the map, in degrees.
 */
public class RoutePoint {
    public final double latitude;
    public final double longitude;

    public RoutePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
