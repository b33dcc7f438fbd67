package speech.sdk;

/**
 * A point of MercatorProjection's world space: x grows eastward, y southward, both 0..scale.
 */
public class WorldPoint {
    public final double x;
    public final double y;

    public WorldPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
