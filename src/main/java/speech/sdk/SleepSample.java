package speech.sdk;

/**
 * One measured value of a night (a heart rate, or a morning pulse), at epoch milliseconds.
 */
public class SleepSample {
    public long timestamp;
    public float value;

    public SleepSample() {
    }

    public SleepSample(long timestamp, float value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
