/*
 * A process-wide singleton that gives the screens today's health totals and shared helpers. The
 * totals come from ActivityDataCache, which is fetched lazily the first time a listener registers,
 * so the count getters need a prior registerListener call. The manager also owns one lazily
 * started worker thread, a heart-rate store and access to the sleep record store.
 */
package speech.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.torsazo.health.core.data.pojo.DataType;

public class HealthDataManager {
    private static volatile HealthDataManager instance;

    /**
     * Set only in registerListener; until then the total getters have no source to read.
     */
    private ActivityDataCache dataSource;

    private final HeartRateStore heartRateStore = new HeartRateStore();
    private Handler workerHandler;

    public static HealthDataManager getInstance() {
        if (instance == null) {
            synchronized (HealthDataManager.class) {
                if (instance == null) {
                    instance = new HealthDataManager();
                }
            }
        }
        return instance;
    }

    private HealthDataManager() {
    }

    public HeartRateStore getHeartRateStore() {
        return heartRateStore;
    }

    /** Asks the watch for the health data the phone lacks (the watch pushes what it holds). */
    public void requestSync(Long start, Long end) {
        // start and end are not used here; every call requests a full pull.
        HealthDataSync.requestFullPullFromWear(AppContext.get());
    }

    /** The nights kept by the sleep data manager. */
    public SleepDataManager.RecordStore getSleepStore() {
        return SleepDataManager.getInstance().getRecordStore();
    }

    /** The health worker thread, for the store queries of the screens. */
    public synchronized Handler getWorkerHandler() {
        // Synchronized, so concurrent first calls create only one worker thread, and later calls
        // return the same handler.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("health.worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public Handler getHandler() {
        return getWorkerHandler();
    }

    public void registerListener(ActivityDataCache.LoadingListener listener) {
        // The first registration fetches the cache, and later ones reuse it.
        if (dataSource == null) {
            dataSource = ActivityDataCache.getInstance(AppContext.get());
        }
        dataSource.addListener(listener);
    }

    public void unregisterListener(ActivityDataCache.LoadingListener listener) {
        if (dataSource != null) {
            dataSource.removeListener(listener);
        }
    }

    /**
     * Needs registerListener to have run first; with no latest day it returns 0.
     */
    public int getStepCount() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getTotal(DataType.Step) : 0;
    }

    public int getExerciseCount() {
        // The exercise total is converted to minutes by TimeUtils.toMinutes before it is returned,
        // and 0 is returned when no day exists.
        return dataSource.getLatestDay() != null ? TimeUtils.toMinutes(dataSource.getLatestDay()
                .getTotal(DataType.Exercise)) : 0;
    }

    public boolean hasHealthData() {
        // False until a listener has registered and the cache exists.
        return dataSource != null ? dataSource.hasExerciseData() : false;
    }

    public int getActiveCount() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getTotal(DataType.Active) : 0;
    }

    public int getCalorie() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getTotal(DataType.Calorie) : 0;
    }

    public int getDistance() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getTotal(DataType.Distance) : 0;
    }
}
