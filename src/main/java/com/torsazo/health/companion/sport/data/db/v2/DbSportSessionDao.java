/*
 * Maps SportSessionRow objects to and from the SPORT_SESSION table through greenDAO's AbstractDao.
 * bindValues fills statement parameters 1 to 14 and readEntity reads cursor columns offset to
 * offset+13, both in the order of COLUMNS. The pause list is the only field not stored as-is:
 * bindValues joins it into one string and readEntity splits that string again. A change to the
 * column list must be made in the same position in both methods.
 */
package com.torsazo.health.companion.sport.data.db.v2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import speech.sdk.AbstractDao;
import speech.sdk.SportSessionRow;

/**
 * DAO for table "SPORT_SESSION" of the older sport database. PAUSES holds the pauses as
 * "start-end" pairs separated by commas.
 */
public class DbSportSessionDao extends AbstractDao<SportSessionRow, Long> {
    public static final String TABLENAME = "SPORT_SESSION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SportId = new Property(1, String.class, "sportId", false, "SPORT_ID");
        public final static Property Account = new Property(2, String.class, "account", false, "ACCOUNT");
        public final static Property Timestamp = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
    }

    /**
     * Fourteen columns; their order sets statement indexes 1 to 14 and cursor offsets 0 to 13 in
     * the methods below.
     */
    private static final String COLUMNS = "'_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'SPORT_ID' TEXT, 'ACCOUNT' TEXT,"
            + " 'TIMESTAMP' INTEGER NOT NULL, 'TYPE' INTEGER NOT NULL, 'START_TIME' INTEGER NOT NULL,"
            + " 'END_TIME' INTEGER NOT NULL, 'DURATION' INTEGER NOT NULL, 'CALORIES' REAL NOT NULL,"
            + " 'HEART_RATE' REAL NOT NULL, 'STEPS' REAL NOT NULL, 'SYNCED' INTEGER NOT NULL,"
            + " 'DISTANCE' REAL NOT NULL, 'PAUSES' TEXT";

    public DbSportSessionDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true for ifNotExists makes the statement a no-op when the table already exists.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'" + TABLENAME + "' (" + COLUMNS + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SportSessionRow entity) {
        // Clearing first keeps values from the previously bound entity out of the nullable
        // parameters (id, sport id, account, pauses), which stay NULL when skipped.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        if (entity.sportId != null) {
            stmt.bindString(2, entity.sportId);
        }
        if (entity.account != null) {
            stmt.bindString(3, entity.account);
        }
        stmt.bindLong(4, entity.timestamp);
        // type and synced are ints widened to long for binding and read back with getInt.
        stmt.bindLong(5, entity.type);
        stmt.bindLong(6, entity.startTime);
        stmt.bindLong(7, entity.endTime);
        stmt.bindLong(8, entity.duration);
        stmt.bindDouble(9, entity.calories);
        stmt.bindDouble(10, entity.heartRate);
        stmt.bindDouble(11, entity.steps);
        stmt.bindLong(12, entity.synced);
        stmt.bindDouble(13, entity.distance);
        // A null pause list leaves PAUSES NULL, and an empty list binds "". Both read back as an
        // empty list.
        if (entity.pauseRanges != null) {
            StringBuilder pauses = new StringBuilder();
            for (Pair<Long, Long> pause : entity.pauseRanges) {
                // A comma goes before every pair but the first. For example, pauses (1000,2000)
                // and (5000,6000) become "1000-2000,5000-6000".
                pauses.append(pauses.length() > 0 ? "," : "").append(pause.first).append('-').append(pause.second);
            }
            stmt.bindString(14, pauses.toString());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public SportSessionRow readEntity(Cursor cursor, int offset) {
        SportSessionRow row = new SportSessionRow();
        row.id = readKey(cursor, offset);
        row.sportId = cursor.getString(offset + 1);
        row.account = cursor.getString(offset + 2);
        row.timestamp = cursor.getLong(offset + 3);
        row.type = cursor.getInt(offset + 4);
        row.startTime = cursor.getLong(offset + 5);
        row.endTime = cursor.getLong(offset + 6);
        row.duration = cursor.getLong(offset + 7);
        row.calories = cursor.getDouble(offset + 8);
        row.heartRate = cursor.getDouble(offset + 9);
        row.steps = cursor.getDouble(offset + 10);
        row.synced = cursor.getInt(offset + 11);
        row.distance = cursor.getDouble(offset + 12);
        // readEntity always yields a non-null list, even for a row written with a null one.
        row.pauseRanges = new ArrayList<>();
        // A NULL column is read as "" so the split below can treat both as no pauses.
        String pauses = cursor.isNull(offset + 13) ? "" : cursor.getString(offset + 13);
        // "".split(",") would yield one empty element, so the empty case is given no elements at
        // all.
        for (String pause : pauses.isEmpty() ? new String[0] : pauses.split(",")) {
            // Each "start-end" item splits into two numbers. For example, "1000-2000" gives the
            // pair (1000, 2000).
            String[] range = pause.split("-");
            row.pauseRanges.add(Pair.create(Long.valueOf(range[0]), Long.valueOf(range[1])));
        }
        return row;
    }

    @Override
    protected Long updateKeyAfterInsert(SportSessionRow entity, long rowId) {
        entity.id = rowId;
        // The assigned rowid is kept on the entity, so later key-based operations address this
        // row.
        return rowId;
    }

    @Override
    public Long getKey(SportSessionRow entity) {
        return entity == null ? null : entity.id;
    }
}
