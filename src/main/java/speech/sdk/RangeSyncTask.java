/*
 * Reloads sleep items for a range, then asks SleepDataManager to sync it.
 */
package speech.sdk;

public class RangeSyncTask extends HistoryViewModel {

  @Override protected void reloadRange(long dayStart, long dayEnd) {
    loadSleepItems(dayStart, dayEnd);
    SleepDataManager.getInstance().syncRange(dayEnd, dayStart);
  }
}
