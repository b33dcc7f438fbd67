/*
 * Holder for one distance summary with a timestamp in seconds, a distance and calories.
 */
package speech.sdk;

import java.util.Locale;

public class DistanceSample2 {
  public int timestamp;
  public int distance;
  public float calorie;

  @Override
  public String toString() {
    return String.format(Locale.US, "%d: {distance: %d, calorie %.1f}",
        timestamp, distance, calorie
    );
  }
}
