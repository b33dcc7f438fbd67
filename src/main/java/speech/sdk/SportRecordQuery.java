package speech.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The screens' reads of the sport records in fitness.db: the records of every requested range,
 * kept in one observable value (each page picks its own range from it), and the points of one
 * record. Reads run on the health worker thread, results are published on the main thread.
 */
public class SportRecordQuery {
    private static SportRecordQuery instance;
    private final ObservableValue<Collection<SportRecordModel>> records = new ObservableValue<>();
    private SportRecordStore store;
    /** The records of the ranges asked for so far, by id, and the account they belong to. */
    private final Map<String, SportRecordModel> known = new LinkedHashMap<>();
    private String knownAccount;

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

    /**
     * Records that start from since (inclusive) up to until, at most limit: they replace the
     * range's earlier records, and the other ranges' records stay.
     */
    public void requestRecords(Date until, Date since, int limit) {
        HealthDataManager.getInstance().getWorkerHandler().post(() -> {
            // The records of the signed-in account.
            String account = AccountPrefs.getInstance(AppContext.get()).getWwid();
            store().setAccountId(account);
            Collection<SportRecordModel> list = store().listRecords(until, since, limit);
            MainThread.getHandler().post(() -> publish(account, until.getTime(), since.getTime(), list));
        });
    }

    private void publish(String account, long until, long since, Collection<SportRecordModel> list) {
        if (!TextUtils.equals(account, knownAccount)) {
            known.clear();
            knownAccount = account;
        }
        known.values().removeIf(record -> record.startTime >= since && record.startTime < until);
        for (SportRecordModel record : list) {
            known.put(record.id, record);
        }
        records.setValue(new ArrayList<>(known.values()));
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
