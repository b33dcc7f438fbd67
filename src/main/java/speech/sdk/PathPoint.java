package speech.sdk;

/**
 * A point of a sport record's route, in degrees, with the speed there (km/h).
 */
public class PathPoint {
    public final double latitude;
    public final double longitude;
    public final float speed;

    public PathPoint(double latitude, double longitude, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }
}
