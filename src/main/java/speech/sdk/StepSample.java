/*
 * Holder for one step section with a timestamp in seconds, a step count and exercise minutes.
 */
package speech.sdk;

import java.util.Locale;

public class StepSample {
  public int timestamp;
  public int steps;
  public int exerciseMinutes;

  @Override
  public String toString() {
    return String.format(Locale.US, "%d: {step: %d, exercise %d}",
        timestamp, steps, exerciseMinutes
    );
  }
}
