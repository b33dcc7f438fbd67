package speech.sdk;

/**
 * The location of a sport point. An accuracy of -1 marks a point without a location.
 */
public class PointExtras {
    public double latitude;
    public double longitude;
    public float accuracy = -1f;
    /** When the location was taken; -1 when unknown. */
    public long time = -1;

    public PointExtras() {
    }

    public PointExtras(long time) {
        this.time = time;
    }

    public boolean isValid() {
        return accuracy >= 0f && !(latitude == 0d && longitude == 0d);
    }
}
