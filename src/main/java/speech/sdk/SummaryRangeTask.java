/*
 * Subscribes on load; each range reload first requests a sleep sync, then loads heart, sleep and
 * sport items for that range.
 */
package speech.sdk;

import rx.subscriptions.CompositeSubscription;

public class SummaryRangeTask extends HistoryViewModel {

  @Override protected void onLoad(CompositeSubscription subs) {
    subscribe(subs);
  }

  @Override protected void reloadRange(long start, long end) {
    SleepDataManager.getInstance().syncRange(end, start);
    loadHeartItems(start, end);
    loadSleepItems(start, end);
    loadSportItems(start, end);
  }
}
