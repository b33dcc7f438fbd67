/*
 * Maps rows of the POINT table to DbSportPoint objects and back. Properties, createTable,
 * bindValues and readEntity all use one column order, and a change to that order must be made in
 * all four. bindValues writes an entity's fields to statement parameters numbered ordinal plus
 * one. readEntity rebuilds an entity from cursor positions at offset plus ordinal.
 * updateKeyAfterInsert copies the row id it is given onto the entity, and attachEntity hands each
 * entity the session this DAO holds.
 */
package com.torsazo.fitness.core.data.db.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.DaoProvider;
import speech.sdk.DbSportPoint;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbSportPointDao extends AbstractDao<DbSportPoint, Long> {

  /**
   * Must match the literal table name in createTable, which builds its SQL without this constant.
   */
  public static final String TABLENAME = "POINT";
  /**
   * Kept so that attachEntity can pass it to each entity; the superclass also receives it in the
   * constructor.
   */
  private DaoProvider daoSession;

  /**
   * Properties of entity DbSportPoint.<br/>
   * Can be used for referencing column names.
   */
  public static class Properties {
    /**
     * Arguments are ordinal, Java type, property name, primary-key flag and column name. Id is the
     * only key property and maps to _id. Its boxed Long type lets an entity have no id yet.
     */
    public final static Property Id =
        new Property(0, Long.class, "id", true, "_id");
    /**
     * Primitive types (time, lat, lon, acc) match the NOT NULL columns in createTable, and boxed
     * types mark columns that may hold NULL.
     */
    public final static Property Time = new Property(1, long.class, "time", false, "TIME");
    public final static Property Heart = new Property(2, Integer.class, "heart", false, "HEART");
    public final static Property Step = new Property(3, Integer.class, "step", false, "STEP");
    public final static Property Lat = new Property(4, double.class, "lat", false, "LAT");
    public final static Property Lon = new Property(5, double.class, "lon", false, "LON");
    public final static Property Acc = new Property(6, float.class, "acc", false, "ACC");
    public final static Property Distance =
        new Property(7, Integer.class, "distance", false, "DISTANCE");
    public final static Property Speed = new Property(8, Float.class, "speed", false, "SPEED");
    public final static Property Calorie = new Property(9, Float.class, "calorie", false, "CALORIE");
    public final static Property RecordId =
        new Property(10, Long.class, "recordId", false, "RECORD_ID");
    /**
     * Stored as INTEGER 1 or 0, or as NULL when unset, so the field has three states.
     */
    public final static Property Resume = new Property(11, Boolean.class, "resume", false, "RESUME");
    public final static Property SwimTrips =
        new Property(12, Float.class, "swimTrips", false, "SWIM_TRIPS");
    public final static Property SwimDistance =
        new Property(13, Integer.class, "swimDistance", false, "SWIM_DISTANCE");
    public final static Property SwimStroke =
        new Property(14, Integer.class, "swimStroke", false, "SWIM_STROKE");
    public final static Property SwimType =
        new Property(15, Integer.class, "swimType", false, "SWIM_TYPE");
  }

  public DbSportPointDao(DaoConfig config, DaoProvider daoSession) {
    super(config, daoSession);
    this.daoSession = daoSession;
  }

  /**
   * Creates the underlying database table.
   */
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    // When ifNotExists is true, the statement does nothing if POINT already exists; when it is
    // false, SQLite reports an error for an existing table.
    String constraint = ifNotExists ? "IF NOT EXISTS " : "";
    db.execSQL("CREATE TABLE " + constraint + "'POINT' (" + //
        "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
        "'TIME' INTEGER NOT NULL ," + // 1: time
        "'HEART' INTEGER," + // 2: heart
        "'STEP' INTEGER," + // 3: step
        "'LAT' REAL NOT NULL ," + // 4: lat
        "'LON' REAL NOT NULL ," + // 5: lon
        "'ACC' REAL NOT NULL ," + // 6: acc
        "'DISTANCE' INTEGER," + // 7: distance
        "'SPEED' REAL," + // 8: speed
        "'CALORIE' REAL," + // 9: calorie
        "'RECORD_ID' INTEGER," + // 10: recordId
        "'RESUME' INTEGER," + // 11: resume
        "'SWIM_TRIPS' REAL," + // 12: swimTrips
        "'SWIM_DISTANCE' INTEGER," + // 13: swimDistance
        "'SWIM_STROKE' INTEGER," + // 14: swimStroke
        "'SWIM_TYPE' INTEGER);"); // 15: swimType
  }

  @Override
  protected void bindValues(SQLiteStatement stmt, DbSportPoint entity) {
    // Nullable fields below are skipped when null, so clearing first makes a skipped parameter
    // read as NULL rather than keep the previous entity's value.
    stmt.clearBindings();

    Long id = entity.getId();
    // A null id leaves parameter 1 as NULL; on an insert into an INTEGER PRIMARY KEY column,
    // SQLite then picks the row id itself.
    if (id != null) {
      stmt.bindLong(1, id);
    }
    // Statement parameters count from 1, so time, with ordinal 1, binds at index 2.
    stmt.bindLong(2, entity.getTime());

    Integer heart = entity.getHeart();
    if (heart != null) {
      stmt.bindLong(3, heart);
    }

    Integer step = entity.getStep();
    if (step != null) {
      stmt.bindLong(4, step);
    }
    // lat, lon and acc are primitives and are always bound, matching their NOT NULL columns; acc
    // is widened from float to double.
    stmt.bindDouble(5, entity.getLat());
    stmt.bindDouble(6, entity.getLon());
    stmt.bindDouble(7, entity.getAcc());

    Integer distance = entity.getDistance();
    if (distance != null) {
      stmt.bindLong(8, distance);
    }

    Float speed = entity.getSpeed();
    if (speed != null) {
      stmt.bindDouble(9, speed);
    }

    Float calorie = entity.getCalorie();
    if (calorie != null) {
      stmt.bindDouble(10, calorie);
    }

    Long recordId = entity.getRecordId();
    if (recordId != null) {
      stmt.bindLong(11, recordId);
    }

    Boolean resume = entity.getResume();
    if (resume != null) {
      // readEntity turns any nonzero stored value back into true.
      stmt.bindLong(12, resume ? 1L : 0L);
    }

    Float swimTrips = entity.getSwimTrips();
    if (swimTrips != null) {
      stmt.bindDouble(13, swimTrips);
    }

    Integer swimDistance = entity.getSwimDistance();
    if (swimDistance != null) {
      stmt.bindLong(14, swimDistance);
    }

    Integer swimStroke = entity.getSwimStroke();
    if (swimStroke != null) {
      stmt.bindLong(15, swimStroke);
    }

    Integer swimType = entity.getSwimType();
    if (swimType != null) {
      stmt.bindLong(16, swimType);
    }
  }

  @Override
  protected void attachEntity(DbSportPoint entity) {
    super.attachEntity(entity);
    entity.setDaoSession(daoSession);
  }

  @Override
  public Long readKey(Cursor cursor, int offset) {
    return cursor.isNull(offset + 0) ?
        null : cursor.getLong(offset + 0);
  }

  @Override
  public DbSportPoint readEntity(Cursor cursor, int offset) {
    // Each column is read at offset plus its ordinal, so with offset 3 time comes from column 4.
    // Nullable columns pass through isNull, so NULL becomes null instead of 0. NOT NULL columns
    // are read directly. Float fields are narrowed back from the REAL values that bindDouble
    // wrote.
    DbSportPoint entity = new DbSportPoint( //
        cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), //id
        cursor.getLong(offset + 1), // time
        cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // heart
        cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // step
        cursor.getDouble(offset + 4), // lat
        cursor.getDouble(offset + 5), // lon
        cursor.getFloat(offset + 6), // acc
        cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // distance
        cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // speed
        cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // calorie
        cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // recordId
        cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // resume
        cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12), // swimTrips
        cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // swimDistance
        cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // swimStroke
        cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15) // swimType
    );
    return entity;
  }

  @Override
  protected Long updateKeyAfterInsert(DbSportPoint entity, long rowId) {
    // Copies the row id onto the entity, so getKey returns it from then on, and returns it boxed
    // as the key.
    entity.setId(rowId);
    return rowId;
  }

  @Override
  public Long getKey(DbSportPoint entity) {
    // A null entity gives a null key instead of throwing.
    if (entity != null) {
      return entity.getId();
    } else {
      return null;
    }
  }
}
