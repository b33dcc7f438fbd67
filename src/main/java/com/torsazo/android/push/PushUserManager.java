/*
 * Stores one device registration per package name in a local SQLite table, keeping the user name
 * and the State as the enum's name in text. A single process-wide instance wraps a helper. Each
 * public method opens the database through that helper, runs one insert, delete, update or query,
 * and calls close in finally. This brings the helper's reference count back down so the connection
 * is released once no call is still using it. Errors are logged and come back as false, null, or a
 * list holding only the rows read so far, and are never thrown to the caller.
 */
package com.torsazo.android.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.PushUser;
import speech.sdk.TransferLogger;

/**
 * 设备注册管理
 */
public class PushUserManager {

    /**
     * Constants are saved by name() and read back with valueOf, so renaming or removing one makes
     * rows already stored with that name fail to load.
     */
    public enum State {
        REGISTER_OFFLINE,
        REGISTER_ONLINE,
        UNREGISTER_OFFLINE,
        UNREGISTER_ONLINE
    }

    private final UserDatabaseHelper dbHelper;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile PushUserManager instance;

    private PushUserManager(Context context) {
        dbHelper = new UserDatabaseHelper(context);
    }

    /**
     * Only the context from the first call builds the helper; contexts passed in later calls are
     * ignored.
     */
    public static PushUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushUserManager.class) {
                if (instance == null) {
                    instance = new PushUserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 新增设备
     */
    public boolean addUser(PushUser pushUser) {
        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("package_name", pushUser.getPackageName());
            cv.put("user_name", pushUser.getUserName());
            cv.put("state", pushUser.getState().name());
            // insert returns -1 instead of throwing on a constraint conflict, so adding a package
            // name that already exists yields false rather than replacing the row.
            long id = sqLiteDatabase.insert("users", null, cv);
            return id != -1;
        } catch (Exception e) {
            TransferLogger.error("PushUserManager", "insert user failed", e);
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * 根据包名移除设备
     */
    public boolean deleteByPackageName(String packageName) {
        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            int changedRow = sqLiteDatabase.delete("users", "package_name=?", new String[] {packageName});
            // package_name is the primary key, so at most one row can match; a missing package
            // gives 0 and therefore false.
            return changedRow == 1;
        } catch (Exception e) {
            TransferLogger.error("PushUserManager", "deleteByPackageName failed", e);
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * 更新设备信息
     */
    public boolean updateUser(PushUser pushUser) {
        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("package_name", pushUser.getPackageName());
            cv.put("user_name", pushUser.getUserName());
            cv.put("state", pushUser.getState().name());
            // Matches only an existing row by package name; it never inserts, so updating an
            // unknown package returns false.
            int changedRow = sqLiteDatabase.update("users",
                    cv,
                    "package_name=?",
                    new String[]{pushUser.getPackageName()});
            return changedRow == 1;
        } catch (Exception e) {
            TransferLogger.error("PushUserManager", "update user failed", e);
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * 根据包名查找用户
     */
    public PushUser findByPackageName(String packageName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
            cursor = sqLiteDatabase.query("users",
                    null,
                    "package_name=?",
                    new String[]{packageName},
                    null, null, null);
            // The primary key guarantees zero or one row, so only the first row is read; no row
            // yields null.
            if (cursor.moveToFirst()) {
                PushUser pushUser = new PushUser();
                String user_name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                pushUser.setPackageName(packageName);
                pushUser.setUserName(user_name);
                // valueOf throws on unknown text, which the catch below turns into a null result.
                pushUser.setState(State.valueOf(state));
                return pushUser;
            }
            return null;
        } catch (Exception e) {
            TransferLogger.error("PushUserManager", "findByPackageName failed", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
    }

    public synchronized List<PushUser> findAll() {
        List<PushUser> resultList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
            // No ordering is requested, so the list follows SQLite's own row order.
            cursor = sqLiteDatabase.query("users", null, null, null, null, null, null);
            // A fresh cursor sits before the first row, so the first moveToNext lands on row one.
            while (cursor.moveToNext()) {
                PushUser pushUser = new PushUser();
                String package_name = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
                String user_name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                pushUser.setPackageName(package_name);
                pushUser.setUserName(user_name);
                pushUser.setState(State.valueOf(state));
                resultList.add(pushUser);
            }
        } catch (Exception e) {
            TransferLogger.error("PushUserManager", "findAll failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return resultList;
    }

    static class UserDatabaseHelper extends SQLiteOpenHelper {

        // Reference count of open database handles; the database is closed when it drops to zero
        private static volatile int openCount;

        public UserDatabaseHelper(Context context) {
            // Opening a database stored under an older version number triggers onUpgrade.
            super(context, "users.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The primary key on package_name is what limits each package to one row.
            String createTblSql = "create table users" +
                    "(package_name varchar(255) primary key," +
                    "user_name varchar(255) not null," +
                    "state varchar(255) not null)";
            sqLiteDatabase.execSQL(createTblSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // Any upgrade drops the table, discarding every stored registration before recreating
            // it empty.
            sqLiteDatabase.execSQL("drop table if exists users");
            onCreate(sqLiteDatabase);
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            // The count goes up before the real open, so the close in the caller's finally stays
            // balanced even when opening throws.
            openCount++;
            return super.getReadableDatabase();
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            openCount++;
            return super.getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            // Extra close calls at zero are ignored, so the count never goes negative.
            if (openCount == 0) {
                return;
            }
            openCount--;
            // Only the last close releases the connection: with two overlapping callers the count
            // goes 1, 2, then 1 (still open), then 0 (closed).
            if (openCount == 0) {
                super.close();
            }
        }
    }
}
