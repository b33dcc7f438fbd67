/*
 * Converts a count of seconds to whole minutes.
 */
package speech.sdk;

public class TimeUtils {
  public static int toMinutes(int seconds) {
    // Rounds up: 61 seconds gives 2, 60 gives 1 and 0 gives 0.
    return (seconds + 59) / 60;
  }


}
