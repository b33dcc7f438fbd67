package speech.sdk;

import com.torsazo.health.core.data.pojo.DataType;

public class HealthDataManager {
    private static volatile HealthDataManager instance;

    /**
     * Created lazily by the first registerListener. Every getter except hasHealthData dereferences
     * it, so a listener must be registered first.
     */
    private ActivityDataCache dataSource;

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

    public void registerListener(ActivityDataCache.LoadingListener listener) {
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

    public int getStepCount() {
        // Returns 0 when the cache has no latest day. The same applies to the getters below.
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getValue(DataType.Step) : 0;
    }

    public int getExerciseCount() {
        // The exercise value is converted by TimeUtils.toMinutes before it is returned.
        return dataSource.getLatestDay() != null ? TimeUtils.toMinutes(dataSource.getLatestDay()
                .getValue(DataType.Exercise)) : 0;
    }

    /**
     * Returns false until some listener has been registered.
     */
    public boolean hasHealthData() {
        return dataSource != null ? dataSource.hasExerciseData() : false;
    }

    public int getActiveCount() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getValue(DataType.Active) : 0;
    }

    public int getCalorie() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getValue(DataType.Calorie) : 0;
    }

    public int getDistance() {
        return dataSource.getLatestDay() != null ? dataSource.getLatestDay().getValue(DataType.Distance) : 0;
    }
}
