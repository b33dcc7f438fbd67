/*
 * Immutable pair of a timestamp and an integer sample value.
 */
package speech.sdk;

public class SleepPoint {
    public final long timestamp;
    public final int value;
    public SleepPoint(long timestamp, int value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
