/*
 * History view model that subscribes on load and reloads only sport items for a requested range.
 */
package speech.sdk;

import rx.subscriptions.CompositeSubscription;

public class SegmentedRangeTask extends HistoryViewModel {

  @Override protected void onLoad(CompositeSubscription subs) {
    subscribe(subs);
  }

  @Override protected void reloadRange(long start, long end) {
    loadSportItems(start, end);
  }
}
