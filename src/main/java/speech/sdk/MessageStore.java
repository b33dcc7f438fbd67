/*
 * Keeps raw message bytes as rows of one SQLite table so they can be saved, listed and deleted by
 * row id. A single process-wide instance is created lazily. Each operation opens the database
 * through DbHelper and closes it in a finally block. DbHelper counts opens, so close releases the
 * connection only when every open has been matched, which lets overlapping operations share one
 * connection.
 */
package speech.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.android.push.PushUserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores push messages in a local database.
 */
public class MessageStore {
  private final DbHelper dbHelper;

  /**
   * Volatile so the double-checked creation in getInstance hands a fully built store to other
   * threads.
   */
  private static volatile MessageStore instance;

  public static MessageStore getInstance(Context context) {
    if (instance == null) {
      synchronized (PushUserManager.class) {
        if (instance == null) {
          instance = new MessageStore(context);
        }
      }
    }
    return instance;
  }

  private MessageStore(Context context) {
    // Holding the application context keeps the singleton from pinning the caller's component.
    dbHelper = new DbHelper(context.getApplicationContext());
  }

  public boolean saveMessage(byte[] message) {
    if (message == null) {
      throw new IllegalArgumentException();
    }

    boolean result = false;
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("message", message);
      // insert returns -1 on failure, so true means a row was added.
      result = (db.insert("messages", null, cv) != -1);
    } finally {
      dbHelper.close();
    }
    return result;
  }

  public void deleteMessage(int messageId) {
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.delete("messages", "_id=?", new String[] { String.valueOf(messageId) });
    } finally {
      dbHelper.close();
    }
  }

  public List<StoredMessage> loadMessages() {
    Cursor cursor = null;
    List<StoredMessage> list;
    try {
      list = new ArrayList<StoredMessage>();
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      cursor = db.query("messages", new String[] { "_id", "message" }, null,
          null, null, null, null);
      // No ordering is requested. Column 0 is _id and column 1 is message, as listed in the
      // projection.
      while (cursor.moveToNext()) {
        int id = cursor.getInt(0);
        byte[] msg = cursor.getBlob(1);
        list.add(new StoredMessage(id, msg));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      dbHelper.close();
    }
    return list;
  }

  public static class StoredMessage {
    public int messageId;

    public byte[] payload;

    public StoredMessage(int messageId, byte[] payload) {
      this.messageId = messageId;
      this.payload = payload;
    }
  }

  static class DbHelper extends SQLiteOpenHelper {
    /**
     * Static, so the count is shared by every DbHelper in the process.
     */
    private static volatile int openCount;

    public DbHelper(Context context) {
      super(context, "mms_push_messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("create table if not exists messages("
          + "_id integer  primary key autoincrement," + "message blob not null"
          + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // An upgrade drops every stored message instead of migrating it.
      db.execSQL("drop table if exists messages");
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
      // A close with no matching open is ignored, so the count never goes negative. Example: two
      // opens give 2; the first close leaves 1 and the connection stays open, and the second
      // reaches 0 and calls super.close.
      if (openCount == 0) {
        return;
      }
      if (--openCount == 0) {
        super.close();
      }
    }
  }
}
