package speech.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.sleep.data.pojo.SleepRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sleep records on the phone: a store of nights (sleep.db, each record as JSON beside its
 * id and times) and the worker thread the screens read it on. Nights come from the watch's health
 * push (HealthDataSync) and from the health cloud, where each night is a sleep_motion point whose
 * string value is the night as this store keeps it.
 */
public class SleepDataManager {
    private static final String TAG = "sleep.data";
    private static SleepDataManager instance;
    private final RecordStore recordStore = new RecordStore(AppContext.get());
    private Handler workerHandler;

    public static synchronized SleepDataManager getInstance() {
        if (instance == null) {
            instance = new SleepDataManager();
        }
        return instance;
    }

    public synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("sleep.worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public RecordStore getRecordStore() {
        return recordStore;
    }

    /** Keeps the nights that the watch or the cloud gave; a night given again replaces itself. */
    public void saveNights(List<SleepRecord> nights) {
        for (int i = 0; nights != null && i < nights.size(); i++) {
            recordStore.save(nights.get(i));
        }
    }

    /**
     * Brings the nights of a range to the phone: asks the watch to push what it holds, and pulls
     * the range's nights from the health cloud on the health worker, so that the screens' reads
     * posted after this call find them.
     */
    public void syncRange(long start, long end) {
        HealthDataManager.getInstance().requestSync(start, end);
        HealthDataManager.getInstance().getWorkerHandler().post(() -> pullNights(start, end));
    }

    private void pullNights(long start, long end) {
        Context context = AppContext.get();
        HealthDataStore storage = HealthMessenger.getStorage();
        if (TextUtils.isEmpty(storage.getUserId(context)) || TextUtils.isEmpty(storage.getToken(context))) {
            return;
        }
        try {
            PullResponse body = CloudApiClient.buildRetrofit(context, 30 * 1000L).create(CloudApi.class)
                    .pullData("derived:com.torsazo.fitness", start, end,
                            HealthKeys.dataTypeToKey(DataType.Motion.typeCode)).execute().body();
            List<SleepRecord> nights = new ArrayList<>();
            for (int i = 0; body != null && body.data_set != null && body.data_set.points != null
                    && i < body.data_set.points.size(); i++) {
                String night = body.data_set.points.get(i).string_val;
                if (!TextUtils.isEmpty(night)) {
                    nights.add(JSON.parseObject(night, SleepRecord.class));
                }
            }
            Logger.debug(TAG, "pulled %d nights of %d - %d", nights.size(), start, end);
            saveNights(nights);
        } catch (IOException | RuntimeException e) {
            Logger.debug(TAG, "Failed to pull the nights", e);
        }
    }

    public static class RecordStore extends SQLiteOpenHelper {
        RecordStore(Context context) {
            super(context, "sleep.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sleep (sleep_id TEXT PRIMARY KEY, start_time INTEGER, end_time INTEGER, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public void save(SleepRecord record) {
            ContentValues values = new ContentValues();
            values.put("sleep_id", record.sleepId);
            values.put("start_time", record.startTime);
            values.put("end_time", record.endTime);
            values.put("data", JSON.toJSONString(record));
            getWritableDatabase().insertWithOnConflict("sleep", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public SleepRecord getRecord(String sleepId) {
            List<SleepRecord> list = read("sleep_id = ?", new String[]{String.valueOf(sleepId)});
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Nights that end from start (inclusive) to end (exclusive), as the sleep list dates a
         * night by its end; flags select nothing yet.
         */
        public List<SleepRecord> query(long start, long end, int flags) {
            return read("end_time >= ? AND end_time < ?",
                    new String[]{String.valueOf(start), String.valueOf(end)});
        }

        private List<SleepRecord> read(String where, String[] args) {
            List<SleepRecord> result = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query("sleep", new String[]{"data"}, where, args,
                    null, null, "start_time")) {
                while (c.moveToNext()) {
                    result.add(JSON.parseObject(c.getString(0), SleepRecord.class));
                }
            }
            return result;
        }
    }
}
