/*
 * Immutable pair of a timestamp and one heart-rate reading.
 */
package speech.sdk;

public class HeartRateSample {
  public final long timestamp;
  public final float heartRate;

  public HeartRateSample(long time, float hr) {
    timestamp = time;
    heartRate = hr;
  }
}
