/*
 * Immutable timestamped float reading exposed as a TimedSample, with its millisecond timestamp
 * converted to seconds. Example: 2,250 ms gives 2.25.
 */
package speech.sdk;

public class TimedRawSample implements TimedSample {
    public final float rawValue;
    public final long timestampMs;

    public TimedRawSample(long timestampMs, float rawValue) {
        this.timestampMs = timestampMs;
        this.rawValue = rawValue;
    }

    @Override
    public double getSeconds() {
        return ((double) this.timestampMs) / 1000.0d;
    }

    @Override
    public double getValue() {
        return (double) this.rawValue;
    }
}
