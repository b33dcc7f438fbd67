/*
 * Records which push message ids have been handled, with the time each was recorded, so repeats
 * can be detected and old ids purged. It mirrors MessageStore: a lazily created process-wide
 * instance and a DbHelper whose static open count lets close release the connection only once
 * every open is matched. Each method runs one query or statement and closes in finally, skipping
 * close when no database was obtained.
 */
package speech.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.android.push.PushUserManager;

/**
 * Stores the ids of notified push messages.
 */
public class PushMessageIdStore {
  private final DbHelper dbHelper;

  private static volatile PushMessageIdStore instance;

  public static PushMessageIdStore getInstance(Context context) {
    if (instance == null) {
      synchronized (PushUserManager.class) {
        if (instance == null) {
          instance = new PushMessageIdStore(context);
        }
      }
    }
    return instance;
  }

  private PushMessageIdStore(Context context) {
    dbHelper = new DbHelper(context);
  }

  public boolean containsMessageId(String messageId) {
    Cursor cursor = null;
    SQLiteDatabase db = null;
    try {
      db = dbHelper.getReadableDatabase();
      cursor = db.query("push_msg_ids", new String[] { "push_msg_id" },
          "push_msg_id=?", new String[] { messageId }, null, null, null);
      // push_msg_id is the primary key, so at most one row matches; true means the id is recorded.
      return cursor != null && cursor.moveToNext();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        dbHelper.close();
      }
    }
  }

  public void recordMessageId(String messageId) {
    SQLiteDatabase db = null;
    try {
      db = dbHelper.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("push_msg_id", messageId);
      values.put("notified_timestamp", System.currentTimeMillis());
      // Inserting an id that is already present breaks the primary key; insert then returns -1 and
      // nothing changes.
      db.insert("push_msg_ids", null, values);
    } finally {
      if (db != null) {
        dbHelper.close();
      }
    }
  }

  public void removeExpired(long durationInMilliseconds) {
    SQLiteDatabase db = null;
    try {
      db = dbHelper.getReadableDatabase();
      // Deletes rows stamped before now minus the duration. Example: at 10,000,000 ms with a
      // duration of 3,600,000, rows stamped before 6,400,000 are removed.
      db.delete("push_msg_ids", "notified_timestamp<?", new String[] { String
          .valueOf(System.currentTimeMillis() - durationInMilliseconds) });
    } finally {
      if (db != null) {
        dbHelper.close();
      }
    }
  }

  static class DbHelper extends SQLiteOpenHelper {
    private static volatile int openCount;

    public DbHelper(Context context) {
      super(context, "push_msg_ids.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("create table if not exists push_msg_ids("
          + "push_msg_id varchar(255)  primary key,"
          + "notified_timestamp long not null" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // An upgrade discards every recorded id.
      db.execSQL("drop table if exists push_msg_ids");
      onCreate(db);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
      openCount++;
      return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
      openCount++;
      return super.getReadableDatabase();
    }

    @Override
    public synchronized void close() {
      if (openCount == 0) {
        return;
      }
      // Example: with two operations open, the first close takes the count from 2 to 1 and the
      // connection stays open; the second close reaches 0 and releases it.
      if (--openCount == 0) {
        super.close();
      }
    }
  }
}
