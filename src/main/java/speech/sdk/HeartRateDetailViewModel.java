/*
 * Extends the history view model so that each loaded sleep and sport record also carries its
 * heart-rate readings. When the base class publishes sleep items, the heart-rate store is queried
 * over each sleep's start-to-end window. When it publishes sport items, each sport's track points
 * are loaded asynchronously and their positive heart values are kept. The results are exposed as
 * two observable lists, and a reload also asks HealthDataManager to sync the same range.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class HeartRateDetailViewModel extends HistoryViewModel {

    /**
     * 睡眠心率数据.
     */
    public static class SleepHeartItem {

        @NonNull
        public final String sleepId;

        @NonNull
        public final Date startTime;

        @NonNull
        public final Date endTime;

        @NonNull
        public final List<HeartItem> heartRates;

        /**
         * 构造方法.
         */
        public SleepHeartItem(@NonNull String sleepId, @NonNull Date startTime, @NonNull Date endTime, @NonNull List<HeartItem> heartRates) {
            this.sleepId = sleepId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.heartRates = heartRates;
        }

        @Override
        public String toString() {
            return "SleepHeartItem {" +
                    "sleepId=\'" + this.sleepId + '\'' +
                    ", startTime=" + this.startTime +
                    ", endTime=" + this.endTime +
                    ", hearRates=" + this.heartRates +
                    '}';
        }
    }

    /**
     * 运动心率数据.
     */
    public static class SportHeartItem {

        @NonNull
        public final String sportId;

        @NonNull
        public final SportType sportType;

        @NonNull
        public final Date startTime;

        public final long duration;

        @NonNull
        public final List<HeartItem> heartRates;

        /**
         * 构造方法.
         */
        public SportHeartItem(@NonNull String sportId, @NonNull SportType sportType, @NonNull Date startTime, long duration, @NonNull List<HeartItem> hearRates) {
            this.sportId = sportId;
            this.sportType = sportType;
            this.startTime = startTime;
            this.duration = duration;
            this.heartRates = hearRates;
        }

        @Override
        public String toString() {
            return "SportHeartItem {" +
                    "sportId=\'" + this.sportId + '\'' +
                    ", sportType=" + this.sportType +
                    ", startTime=" + this.startTime +
                    ", duration=" + this.duration +
                    ", hearRates=" + this.heartRates +
                    '}';
        }
    }
    private final ObservableValue<List<SleepHeartItem>> sleepHeartItems = new ObservableValue<>();
    private final ObservableValue<List<SportHeartItem>> sportHeartItems = new ObservableValue<>();

    public Observable2<List<SleepHeartItem>> getSleepHeartItems() {
        return this.sleepHeartItems;
    }

    public Observable2<List<SportHeartItem>> getSportHeartItems() {
        return this.sportHeartItems;
    }

    @Override
    protected void onSubscribe(CompositeSubscription subscriptions) {
        // Calls the base subscribe, which resets the range request flag and starts following sport
        // records, before adding the two heart-rate loaders. Clearing this composite therefore
        // stops the base and derived observers together.
        super.subscribe(subscriptions);
        subscriptions.add(Observables.observeValue(getSleepItems(), (p) -> HeartRateDetailViewModel.this.loadSleepHeartItems(p)));
        subscriptions.add(Observables.observeValue(getSportItems(), (p) -> HeartRateDetailViewModel.this.loadSportHeartItems(p)));
    }

    @Override
    protected void reloadRange(long endTime, long startTime) {
        // The heart and sleep loaders post their work to the worker thread, while loadSportItems
        // runs at once on this thread from cached records. requestSync takes the start first,
        // unlike the loaders.
        loadHeartItems(endTime, startTime);
        loadSleepItems(endTime, startTime);
        loadSportItems(endTime, startTime);
        HealthDataManager.getInstance().requestSync(startTime, endTime);
    }

    /**
     * Runs synchronously on the thread that published the sleep items and issues one heart-rate
     * store query per sleep, with readings rounded to whole beats. An empty sleep list publishes
     * an empty result.
     */
    private void loadSleepHeartItems(List<SleepItem> sleepItems) {
        List<SleepHeartItem> items = new ArrayList(sleepItems.size());
        for (SleepItem item : sleepItems) {
            List<HeartItem> list = new ArrayList();
            for (HeartRateSample sample : HealthDataManager.getInstance().getHeartRateStore().query(item.startTime.getTime(), item.endTime.getTime())) {
                list.add(new HeartItem(new Date(sample.timestamp), Math.round(sample.heartRate)));
            }
            items.add(new SleepHeartItem(item.sleepId, item.startTime, item.endTime, list));
        }
        this.sleepHeartItems.setValue(items);
    }

    private void loadSportHeartItems(List<SportItem> sportItems) {
        // All callbacks of this call share one list. It starts empty and grows as each sport's
        // points arrive, in the order the loads finish rather than in sport order.
        final List<SportHeartItem> items = new ArrayList(sportItems.size());
        for (SportItem item : sportItems) {
            final long startTimeMs = item.startTime.getTime();
            final SportItem sportItem = item;
            // The start time and the item are captured so each callback builds the entry for its
            // own sport. Nothing is published here, so an empty sport list never updates
            // sportHeartItems.
            SportRecordQuery.getInstance().loadPoints(item.sportId, (pointList, error) -> HeartRateDetailViewModel.this.onSportPoints(startTimeMs, sportItem, items, pointList, error));
        }
    }

    /**
     * Adds one entry per finished load and republishes the same shared list each time, so
     * observers see it grow one sport at a time. A failed load with a null point list still adds
     * the sport with an empty reading list; the error is not examined.
     */
    private void onSportPoints(long startTimeMs, SportItem sportItem, List<SportHeartItem> items, PointList pointList, Throwable error) {
        List<HeartItem> list = new ArrayList();
        if (pointList != null) {
            for (SportPoint p : pointList.getPoints()) {
                if (p.time >= startTimeMs && p.heart > 0) {
                    list.add(new HeartItem(new Date(p.time), p.heart));
                }
            }
        }
        items.add(new SportHeartItem(sportItem.sportId, sportItem.sportType, sportItem.startTime, sportItem.duration, list));
        this.sportHeartItems.setValue(items);
    }
}
