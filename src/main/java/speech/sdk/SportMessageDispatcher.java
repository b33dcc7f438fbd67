package speech.sdk;

import android.content.Context;

import com.alibaba.fastjson.JSON;

/**
 * Started with the app: makes the health and sport store and joins the watch's /health and
 * /sports messages and the health cloud sync to it; then stores each sport record the watch sends
 * on /sports (SportRecord JSON, GPS coordinates) in fitness.db under the signed-in account.
 */
public class SportMessageDispatcher {
    private static final String TAG = "health.SportDispatcher";
    private static SportMessageDispatcher instance;
    private Context context;

    private SportMessageDispatcher() {
    }

    public static synchronized SportMessageDispatcher getInstance() {
        if (instance == null) {
            instance = new SportMessageDispatcher();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance().context = context.getApplicationContext();
        SportDataManager.getInstance().init(new AppSportProvider());
        AppHealthStore store = new AppHealthStore();
        HealthMessenger.getInstance().attach(store);
        HealthDataSync.getInstance().init(context);
    }

    public void dispatch(String path, byte[] payload) {
        Logger.debug(TAG, "sport message %s, %d bytes", path, payload == null ? 0 : payload.length);
        final SportRecord record;
        try {
            record = JSON.parseObject(payload, SportRecord.class);
        } catch (RuntimeException e) {
            Logger.debug(TAG, "not a sport record: %s", e);
            return;
        }
        if (record == null || record.id == null) {
            return;
        }
        HealthDataManager.getInstance().getWorkerHandler().post(() -> save(record));
    }

    private void save(SportRecord record) {
        String account = AccountPrefs.getInstance(context).getWwid();
        record.accountId = account;
        SportSession session = SportRecordMapper.toSession(record, 0);
        DbSportRecordStore store = DbSportRecordStore.create(FitnessDatabaseProvider.getDao(context));
        store.setAccountId(record.accountId);
        if (store.exists(record.id)) {
            store.update(session);
        } else {
            store.save(session);
        }
    }
}
