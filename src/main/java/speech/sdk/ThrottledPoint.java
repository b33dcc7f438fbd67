package speech.sdk;

/**
 * A point HeartRateThrottle lets through: the value, the speed, and the scaled growth since the
 * point before.
 */
public class ThrottledPoint {
    public final float value;
    public final float speed;
    public final int growth;

    public ThrottledPoint(float value, float speed, int growth) {
        this.value = value;
        this.speed = speed;
        this.growth = growth;
    }
}
