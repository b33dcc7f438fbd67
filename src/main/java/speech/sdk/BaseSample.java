/*
 * Immutable timestamped float reading that both the distance and pace samples extend. It gives the
 * raw millisecond and float fields, and also their TimedSample forms in seconds and as a double.
 */
package speech.sdk;

public class BaseSample implements TimedSample {
    private final float rawValue;
    private final long timestampMs;

    BaseSample(long timestampMs, float rawValue) {
        this.timestampMs = timestampMs;
        this.rawValue = rawValue;
    }

    public long getTimestampMs() {
        return this.timestampMs;
    }

    public float getRawValue() {
        return this.rawValue;
    }

    @Override
    public double getSeconds() {
        // Example: 1,500 ms gives 1.5 seconds.
        return ((double) this.timestampMs) / 1000.0d;
    }

    @Override
    public double getValue() {
        return (double) this.rawValue;
    }
}
