/*
 * Keeps an observable copy of per-day accumulators up to date. The constructor creates its own
 * database store with a DataSourceManager over it, subscribes to the store's change notifier,
 * registers for time, time zone and locale broadcasts, and refreshes once; store changes and those
 * broadcasts each call refreshSummaries again. That method recomputes the buckets on the calling
 * thread and posts a clone of them to the main handler, so observers get updates on the main
 * thread.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.util.SparseArray;

public abstract class TimeChangeAwareCache {
    private Observable2<SparseArray<DailyAccumulator>> summaries = new ObservableValue<>();
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TimeChangeAwareCache.this.refreshSummaries();
        }
    };
    protected final Context context = AppContext.get();
    protected final HealthDataStore2 store = new DbHealthDataStore();
    protected final DataSourceManager summaryCalculator;
    private ObservationHandle subscription;

    protected TimeChangeAwareCache() {
        this.summaryCalculator = new DataSourceManager(this.store);
        Observer<Long> obs = new Observer<Long>() {
            @Override
            public void update(Observable2<Long> observable, Long data) {
                TimeChangeAwareCache.this.refreshSummaries();
            }
        };
        this.subscription = Observables.observe(this.store.getChangeNotifier(), obs);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        this.context.registerReceiver(this.timeChangeReceiver, filter);
        this.refreshSummaries();
    }

    public Observable2<SparseArray<DailyAccumulator>> getSummaries() {
        return this.summaries;
    }

    @CallSuper
    public void refreshSummaries() {
        this.summaryCalculator.refresh();
        // Publishing a clone means later changes to the calculator's own array do not change the
        // array an observer already holds.
        SparseArray<DailyAccumulator> data = this.summaryCalculator.getBuckets().clone();
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                TimeChangeAwareCache.this.summaries.setValue(data);
            }
        });
    }
}
