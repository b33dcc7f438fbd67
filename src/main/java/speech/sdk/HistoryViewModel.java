/*
 * Base view model that loads heart-rate, sleep and sport history for a time range and publishes
 * each as an observable list. reload turns the two dates into an end and a start, remembers them,
 * and hands them to the subclass's reloadRange, which chooses the loaders to run. Heart and sleep
 * items are read from HealthDataManager's stores on its worker handler, sorted, and set through
 * MainThread's handler. Sport items are built at once from records cached from SportRecordQuery
 * and rebuilt whenever those records change. Heart items are oldest first; sleep and sport items
 * are newest first.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.sleep.data.pojo.SleepRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public abstract class HistoryViewModel extends BasePresenter2 {
    private static final Comparator<HeartItem> heartItemComparator = ((lhs, rhs) -> compareHeartItems(lhs, rhs));
    private static final Comparator<SleepItem> sleepItemComparator = ((lhs, rhs) -> compareSleepItems(lhs, rhs));
    private static final Comparator<SportItem> sportItemComparator = ((lhs, rhs) -> compareSportItems(lhs, rhs));
    private final ObservableValue<List<HeartItem>> heartItems = new ObservableValue();
    /**
     * Makes the range request to SportRecordQuery happen at most once per reload or subscribe;
     * both reset it.
     */
    private boolean rangeRequested = false;
    /**
     * Current range, end first; null before the first reload and after the subscriptions are
     * cleared.
     */
    private TimeRange range;
    private final ObservableValue<List<SleepItem>> sleepItems = new ObservableValue();
    /**
     * Latest records pushed by SportRecordQuery; null until the first push.
     */
    private Collection<SportRecordModel> sportRecords;
    private final ObservableValue<List<SportItem>> sportItems = new ObservableValue();

    /**
     * Pair ordered as (end, start), matching the end-first argument order used across this class.
     */
    static class TimeRange extends Pair<Long, Long> {
        private TimeRange(long end, long start) {
            super(end, start);
        }

        private long getEnd() {
            return this.first.longValue();
        }

        private long getStart() {
            return this.second.longValue();
        }
    }

    public static class HeartItem {
        public final int hearRate;
        @NonNull
        public final Date time;

        public HeartItem(@NonNull Date time, int hearRate) {
            this.time = time;
            this.hearRate = hearRate;
        }

        @Override
        public String toString() {
            return "HeartItem {" +
                    "time=" + this.time +
                    ", hearRate=" + this.hearRate +
                    '}';
        }
    }

    /**
     * 运动历史记录.
     */
    public static class SportItem {

        @NonNull
        public final String sportId;

        @NonNull
        public final SportType sportType;

        @NonNull
        public final Date startTime;

        @NonNull
        public final Date stopTime;

        public final long duration;

        /**
         * Filled by loadSportItems as a whole percent, with negative completions raised to 0.
         */
        public final int percentCompletion;

        /**
         * 构造方法.
         */
        public SportItem(@NonNull String sportId,
                         @NonNull SportType sportType,
                         @NonNull Date startTime,
                         @NonNull Date stopTime,
                         long duration,
                         int percentCompletion) {
            this.sportId = sportId;
            this.sportType = sportType;
            this.startTime = startTime;
            this.stopTime = stopTime;
            this.duration = duration;
            this.percentCompletion = percentCompletion;
        }

        @Override
        public String toString() {
            return "SportItem {"
                    + "sportId=\'" + this.sportId + '\''
                    + ", sportType=" + this.sportType
                    + ", startTime=" + this.startTime
                    + ", stopTime=" + this.stopTime
                    + ", duration=" + this.duration
                    + ", percentCompletion=" + this.percentCompletion
                    + '}';
        }
    }

    public static class SleepItem {
        /**
         * Filled by fetchSleepItems with the record's in-bed duration.
         */
        public final long duration;
        @NonNull
        public final Date endTime;
        public final int hearRate;
        public final int score;
        @NonNull
        public final String sleepId;
        @NonNull
        public final Date startTime;

        public SleepItem(@NonNull String sleepId, @NonNull Date startTime, @NonNull Date endTime, long duration, int score, int hearRate) {
            this.sleepId = sleepId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
            this.score = score;
            this.hearRate = hearRate;
        }

        @Override
        public String toString() {
            return "SleepItem {" + "sleepId=\'" + this.sleepId + '\'' + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", duration=" + this.duration + ", score=" + this.score + ", hearRate=" + this.hearRate + '}';
        }
    }

    public Observable2<List<HeartItem>> getHeartItems() {
        return this.heartItems;
    }

    public Observable2<List<SleepItem>> getSleepItems() {
        return this.sleepItems;
    }

    public Observable2<List<SportItem>> getSportItems() {
        return this.sportItems;
    }

    private static int compareHeartItems(HeartItem lhs, HeartItem rhs) {
        return lhs.time.compareTo(rhs.time);
    }

    private static int compareSleepItems(SleepItem lhs, SleepItem rhs) {
        // Negated so newer sleeps sort first; the sport comparator below does the same.
        return -lhs.startTime.compareTo(rhs.startTime);
    }

    private static int compareSportItems(SportItem lhs, SportItem rhs) {
        return -lhs.startTime.compareTo(rhs.startTime);
    }

    /**
     * Accepts the dates in either order, and the later one becomes the end. Example: from 9:00 and
     * to 8:00 give end 9:00 and start 8:00. Equal dates give a zero-length range.
     */
    public void reload(@NonNull Date from, @NonNull Date to) {
        Logger.log("health.vm.history", "Reload history from %s to %s", from, to);
        long startTime;
        long endTime;
        if (from.compareTo(to) < 0) {
            endTime = to.getTime();
            startTime = from.getTime();
        } else {
            endTime = from.getTime();
            startTime = to.getTime();
        }
        startReload(endTime, startTime);
    }

    /**
     * Resets the request flag so the next sport load asks for records again, then follows the
     * record stream. It registers clearPending so that unsubscribing the composite forgets the
     * range and the cached records.
     */
    protected void subscribe(CompositeSubscription subscriptions) {
        this.rangeRequested = false;
        subscriptions.add(Observables.observe(SportRecordQuery.getInstance().getRecords(), (o, p) -> HistoryViewModel.this.onSportRecords(o, p)));
        subscriptions.add(Subscriptions.create(() -> HistoryViewModel.this.clearPending()));
    }

    /**
     * A new record set rebuilds the sport list only while a range is set; before any reload the
     * records are just cached.
     */
    private void onSportRecords(Observable2 o, Collection p) {
        this.sportRecords = p;
        if (this.range != null) {
            loadSportItems(this.range.getEnd(), this.range.getStart());
        }
    }

    private void clearPending() {
        this.range = null;
        this.sportRecords = null;
    }

    /**
     * The range must be stored before reloadRange runs, because loadSportItems reads it to request
     * records.
     */
    private void startReload(long endTime, long startTime) {
        this.range = new TimeRange(endTime, startTime);
        this.rangeRequested = false;
        reloadRange(endTime, startTime);
    }

    protected abstract void reloadRange(long endTime, long startTime);

    protected void loadHeartItems(long endTime, long startTime) {
        // Argument order flips here: the fetch takes the start first.
        HealthDataManager.getInstance().getWorkerHandler().post(() -> HistoryViewModel.this.fetchHeartItems(startTime, endTime));
    }

    private void fetchHeartItems(long startTime, long endTime) {
        List<HeartItem> heartItems = new ArrayList();
        for (HeartRateSample heart : HealthDataManager.getInstance().getHeartRateStore().query(startTime, endTime)) {
            heartItems.add(new HeartItem(new Date(heart.timestamp), Math.round(heart.heartRate)));
        }
        // Sorting happens on the worker thread; only setValue is posted, so observers are notified
        // from MainThread's handler.
        Collections.sort(heartItems, heartItemComparator);
        MainThread.getHandler().post(() -> HistoryViewModel.this.postHeartItems(heartItems));
    }

    private void postHeartItems(List<HeartItem> p) {
        this.heartItems.setValue(p);
    }

    protected void loadSleepItems(long endTime, long startTime) {
        HealthDataManager.getInstance().getWorkerHandler().post(() -> HistoryViewModel.this.fetchSleepItems(startTime, endTime));
    }

    private void fetchSleepItems(long startTime, long endTime) {
        List<SleepItem> sleepItems = new ArrayList();
        for (SleepRecord sleep : HealthDataManager.getInstance().getSleepStore().query(startTime, endTime, 0)) {
            // Keeps the in-bed duration and the record's heart rate rounded to the nearest whole
            // number.
            sleepItems.add(new SleepItem(sleep.sleepId, new Date(sleep.startTime), new Date(sleep.endTime), sleep.getDuration(SleepRecord.TimeType.InBed), sleep.score, Math.round(sleep.heartRate)));
        }
        Collections.sort(sleepItems, sleepItemComparator);
        MainThread.getHandler().post(() -> HistoryViewModel.this.postSleepItems(sleepItems));
    }

    private void postSleepItems(List<SleepItem> p) {
        this.sleepItems.setValue(p);
    }

    /**
     * Runs synchronously on the caller's thread. It reads this.range, so it may only run after a
     * reload has set the range.
     */
    protected void loadSportItems(long endTime, long startTime) {
        List<SportItem> sportItems = new ArrayList();
        long coldStartTime = System.currentTimeMillis();
        if (this.sportRecords != null) {
            for (SportRecordModel sport : this.sportRecords) {
                long sportStartTime = sport.startTime;
                long sportEndTime = sport.endTime;
                // Keeps records whose start lies in [startTime, endTime); with start 1000 and end
                // 5000, a record starting at 5000 is left out. Negative completion becomes 0, and
                // other values are truncated to an int.
                if (sportStartTime >= startTime && sportStartTime < endTime) {
                    float percentCompletion = sport.getPercentCompletion();
                    SportItem sportItem = new SportItem(sport.id, sport.type, new Date(sportStartTime), new Date(sportEndTime), sport.time, percentCompletion < 0.0f ? 0 : (int) percentCompletion);
                    sportItems.add(sportItem);
                }
                if (sportStartTime < coldStartTime) {
                    coldStartTime = sportStartTime;
                }
            }
        }
        // The first call after a reload asks SportRecordQuery for every record in the range. Those
        // records arrive through onSportRecords, which calls back here with the flag already set,
        // so the request is not repeated.
        if (!this.rangeRequested) {
            this.rangeRequested = true;
            SportRecordQuery.getInstance().requestRecords(new Date(this.range.getEnd()), new Date(this.range.getStart()), Integer.MAX_VALUE);
        }
        Collections.sort(sportItems, sportItemComparator);
        // An empty list is still published when no records are cached or none fall in range.
        this.sportItems.setValue(sportItems);
    }

    /**
     * A subclass needs the sport record stream to get sport items, so its override must call
     * subscribe, as HeartRateDetailViewModel does.
     */
    @Override
    protected void onSubscribe(CompositeSubscription subscriptions) {
    }
}
