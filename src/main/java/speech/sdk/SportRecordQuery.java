package speech.sdk;

import java.util.Collection;
import java.util.Date;

/**
 * The screens' reads of the sport records in fitness.db: the records of a requested range, kept
 * in one observable value, and the points of one record. Reads run on the health worker thread,
 * results are published on the main thread.
 */
public class SportRecordQuery {
    private static SportRecordQuery instance;
    private final ObservableValue<Collection<SportRecordModel>> records = new ObservableValue<>();
    private SportRecordStore store;

    public interface PointsCallback {
        void onResult(PointList points, Throwable error);
    }

    public static synchronized SportRecordQuery getInstance() {
        if (instance == null) {
            instance = new SportRecordQuery();
        }
        return instance;
    }

    private synchronized SportRecordStore store() {
        if (store == null) {
            store = DbSportRecordStore.create(FitnessDatabaseProvider.getDao(AppContext.get()));
        }
        return store;
    }

    public Observable2<Collection<SportRecordModel>> getRecords() {
        return records;
    }

    /** Records that start from since (inclusive) up to until, newest first, at most limit. */
    public void requestRecords(Date until, Date since, int limit) {
        HealthDataManager.getInstance().getWorkerHandler().post(() -> {
            // The records of the signed-in account.
            store().setAccountId(AccountPrefs.getInstance(AppContext.get()).getWwid());
            Collection<SportRecordModel> list = store().listRecords(until, since, limit);
            MainThread.getHandler().post(() -> records.setValue(list));
        });
    }

    public void loadPoints(String sportId, PointsCallback callback) {
        HealthDataManager.getInstance().getWorkerHandler().post(() -> {
            PointList points = null;
            Throwable error = null;
            try {
                points = store().getPoints(sportId);
            } catch (RuntimeException e) {
                error = e;
            }
            PointList result = points;
            Throwable failure = error;
            MainThread.getHandler().post(() -> callback.onResult(result, failure));
        });
    }
}
