/*
 * Maps SportPointRow objects to and from the SPORT_POINT table through greenDAO's AbstractDao. The
 * static createTable and dropTable build their SQL from TABLENAME and COLUMNS. bindValues writes
 * an entity into the insert statement's parameters 1 to 10, and readEntity reads them back from
 * cursor columns offset to offset+9. Both follow the column order in COLUMNS, so a column added or
 * moved there must change both methods in step.
 */
package com.torsazo.health.companion.sport.data.db.v2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import speech.sdk.AbstractDao;
import speech.sdk.SportPointRow;

/**
 * DAO for table "SPORT_POINT" of the older sport database: the samples of each session by its
 * sport id.
 */
public class DbSportPointDao extends AbstractDao<SportPointRow, Long> {
    public static final String TABLENAME = "SPORT_POINT";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SportId = new Property(1, String.class, "sportId", false, "SPORT_ID");
        public final static Property Timestamp = new Property(2, long.class, "timestamp", false, "TIMESTAMP");
    }

    /**
     * The column order here fixes the statement index (1-based) and cursor offset (0-based) of
     * every field; _id is AUTOINCREMENT, so SQLite assigns it when none is bound.
     */
    private static final String COLUMNS = "'_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'SPORT_ID' TEXT,"
            + " 'TIMESTAMP' INTEGER NOT NULL, 'HEART_RATE' REAL NOT NULL, 'SPEED' REAL NOT NULL,"
            + " 'STEPS' REAL NOT NULL, 'CALORIES' REAL NOT NULL, 'LONGITUDE' REAL NOT NULL,"
            + " 'LATITUDE' REAL NOT NULL, 'ALTITUDE' REAL NOT NULL";

    public DbSportPointDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this runs "CREATE TABLE IF NOT EXISTS 'SPORT_POINT' (...)", which
        // does nothing when the table is already there.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'" + TABLENAME + "' (" + COLUMNS + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SportPointRow entity) {
        // The statement is reused across inserts, so bindings left by the previous entity are
        // cleared; a parameter skipped below is then bound as NULL.
        stmt.clearBindings();
        if (entity.id != null) {
            // A null id leaves parameter 1 NULL, so SQLite picks a new rowid for the insert.
            stmt.bindLong(1, entity.id);
        }
        if (entity.sportId != null) {
            stmt.bindString(2, entity.sportId);
        }
        // The remaining fields are primitives and are always bound, matching their NOT NULL
        // columns.
        stmt.bindLong(3, entity.timestamp);
        stmt.bindDouble(4, entity.heartRate);
        stmt.bindDouble(5, entity.speed);
        stmt.bindDouble(6, entity.steps);
        stmt.bindDouble(7, entity.calories);
        stmt.bindDouble(8, entity.longitude);
        stmt.bindDouble(9, entity.latitude);
        stmt.bindDouble(10, entity.altitude);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public SportPointRow readEntity(Cursor cursor, int offset) {
        SportPointRow row = new SportPointRow();
        // The offset is where this entity's columns begin in the cursor's row; each field reads
        // offset plus its position in COLUMNS.
        row.id = readKey(cursor, offset);
        row.sportId = cursor.getString(offset + 1);
        row.timestamp = cursor.getLong(offset + 2);
        row.heartRate = cursor.getDouble(offset + 3);
        row.speed = cursor.getDouble(offset + 4);
        row.steps = cursor.getDouble(offset + 5);
        row.calories = cursor.getDouble(offset + 6);
        row.longitude = cursor.getDouble(offset + 7);
        row.latitude = cursor.getDouble(offset + 8);
        row.altitude = cursor.getDouble(offset + 9);
        return row;
    }

    @Override
    protected Long updateKeyAfterInsert(SportPointRow entity, long rowId) {
        // Stores the rowid SQLite assigned on the entity, so later updates or deletes by key find
        // this row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(SportPointRow entity) {
        // A null entity has no key, and an entity not yet inserted returns its null id.
        return entity == null ? null : entity.id;
    }
}
