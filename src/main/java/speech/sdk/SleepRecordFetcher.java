/*
 * SleepRecordLoader subclass that only passes the user id through.
 */
package speech.sdk;

public class SleepRecordFetcher extends SleepRecordLoader {
  public SleepRecordFetcher(String userId) {
    super(userId);
  }
}
