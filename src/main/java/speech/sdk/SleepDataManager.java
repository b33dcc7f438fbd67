package speech.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.fastjson.JSON;
import com.torsazo.sleep.data.pojo.SleepRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The sleep records on the phone: a store of nights (sleep.db, each record as JSON beside its
 * id and times) and the worker thread the screens read it on.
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

    /**
     * Asks for the nights of a range that the phone lacks. The records reach the phone through
     * the store's save; no source answers a range request here, so this only logs it.
     */
    public void syncRange(long end, long start) {
        Logger.debug(TAG, "sync range %d - %d", start, end);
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

        /** Nights that start from start (inclusive) to end (exclusive); flags select nothing yet. */
        public List<SleepRecord> query(long start, long end, int flags) {
            return read("start_time >= ? AND start_time < ?",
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
