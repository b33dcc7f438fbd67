/*
 * Maps workout records in the RECORD table to DbSportRecord objects and back. Properties,
 * createTable, bindValues and readEntity all share one column order. createTable builds the table
 * and an index on HASH. bindValues fills parameters numbered ordinal plus one, and readEntity
 * rebuilds an entity from cursor positions at offset plus ordinal. updateKeyAfterInsert copies the
 * given row id onto the entity. Unlike the point DAO, this class keeps no session reference and
 * adds no attach step.
 */
package com.torsazo.fitness.core.data.db.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.DaoProvider;
import speech.sdk.DbSportRecord;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbSportRecordDao extends AbstractDao<DbSportRecord, Long> {

  /**
   * Matches the literal name in createTable, which builds its SQL without this constant.
   */
  public static final String TABLENAME = "RECORD";

  /**
   * Properties of entity DbSportRecord.<br/>
   * Can be used for referencing column names.
   */
  public static class Properties {
    public final static Property Id =
        new Property(0, Long.class, "id", true, "_id");
    /**
     * The hash is a nullable String, but its column is UNIQUE, so two rows cannot share a non-null
     * hash; SQLite still allows several rows whose hash is NULL.
     */
    public final static Property Hash = new Property(1, String.class, "hash", false, "HASH");
    /**
     * type, synced, deleted and duration use primitive types and NOT NULL columns; all other
     * fields are boxed and may be NULL.
     */
    public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
    public final static Property TargetType =
        new Property(3, Integer.class, "targetType", false, "TARGET_TYPE");
    public final static Property TargetValue =
        new Property(4, Float.class, "targetValue", false, "TARGET_VALUE");
    public final static Property AccountId =
        new Property(5, String.class, "accountId", false, "ACCOUNT_ID");
    public final static Property Synced = new Property(6, int.class, "synced", false, "SYNCED");
    public final static Property Deleted = new Property(7, boolean.class, "deleted", false, "DELETED");
    public final static Property StartTime =
        new Property(8, Long.class, "startTime", false, "START_TIME");
    public final static Property EndTime =
        new Property(9, Long.class, "endTime", false, "END_TIME");
    public final static Property Timestamp =
        new Property(10, Long.class, "timestamp", false, "TIMESTAMP");
    public final static Property Duration =
        new Property(11, long.class, "duration", false, "DURATION");
    public final static Property Distance =
        new Property(12, Integer.class, "distance", false, "DISTANCE");
    public final static Property Calorie =
        new Property(13, Float.class, "calorie", false, "CALORIE");
    public final static Property Step = new Property(14, Integer.class, "step", false, "STEP");
    public final static Property Heart = new Property(15, Integer.class, "heart", false, "HEART");
    public final static Property Groups =
        new Property(16, String.class, "groups", false, "GROUPS");
    public final static Property SwimTrips =
        new Property(17, Float.class, "swimTrips", false, "SWIM_TRIPS");
    public final static Property SwimDistance =
        new Property(18, Integer.class, "swimDistance", false, "SWIM_DISTANCE");
    public final static Property SwimPoolLength =
        new Property(19, Integer.class, "swimPoolLength", false, "SWIM_POOL_LENGTH");
    public final static Property SwimStroke =
        new Property(20, Integer.class, "swimStroke", false, "SWIM_STROKE");
  }

  public DbSportRecordDao(DaoConfig config, DaoProvider daoSession) {
    super(config, daoSession);
  }

  /**
   * Creates the underlying database table.
   */
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    // If ifNotExists is false, the call fails when RECORD already exists.
    String constraint = ifNotExists ? "IF NOT EXISTS " : "";
    // A second statement adds the index IDX_RECORD_HASH on HASH with the same prefix, so when
    // ifNotExists is true a repeated call skips both the table and the index.
    db.execSQL("CREATE TABLE " + constraint + "'RECORD' (" + //
        "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
        "'HASH' TEXT UNIQUE ," + // 1: hash
        "'TYPE' INTEGER NOT NULL ," + // 2: type
        "'TARGET_TYPE' INTEGER," + // 3: targetType
        "'TARGET_VALUE' REAL," + // 4: targetValue
        "'ACCOUNT_ID' TEXT," + // 5: accountId
        "'SYNCED' INTEGER NOT NULL ," + // 6: synced
        "'DELETED' INTEGER NOT NULL ," + // 7: deleted
        "'START_TIME' INTEGER," + // 8: startTime
        "'END_TIME' INTEGER," + // 9: endTime
        "'TIMESTAMP' INTEGER," + // 10: timestamp
        "'DURATION' INTEGER NOT NULL ," + // 11: duration
        "'DISTANCE' INTEGER," + // 12: distance
        "'CALORIE' REAL," + // 13: calorie
        "'STEP' INTEGER," + // 14: step
        "'HEART' INTEGER," + // 15: heart
        "'GROUPS' TEXT," + // 16: groups
        "'SWIM_TRIPS' REAL," + // 17: swimTrips
        "'SWIM_DISTANCE' INTEGER," + // 18: swimDistance
        "'SWIM_POOL_LENGTH' INTEGER," + // 19: swimPoolLength
        "'SWIM_STROKE' INTEGER);"); // 20: swimStroke
    // Add Indexes
    db.execSQL("CREATE INDEX " + constraint + "IDX_RECORD_HASH" +
        " ON RECORD" +
        " (HASH);");
  }

  @Override
  protected void bindValues(SQLiteStatement stmt, DbSportRecord entity) {
    // Clears old bindings so that null fields skipped below bind as NULL instead of reusing the
    // last entity's values.
    stmt.clearBindings();

    Long id = entity.getId();
    // A null id leaves parameter 1 as NULL, so SQLite assigns the row id on insert.
    if (id != null) {
      stmt.bindLong(1, id);
    }

    String hash = entity.getHash();
    if (hash != null) {
      // A null hash is stored as NULL, which the UNIQUE constraint never treats as equal to
      // another NULL; a non-null hash that equals an existing row's hash makes the write fail.
      stmt.bindString(2, hash);
    }
    // The parameter index is the ordinal plus one: type has ordinal 2 and binds at 3.
    stmt.bindLong(3, entity.getType());

    Integer targetType = entity.getTargetType();
    if (targetType != null) {
      stmt.bindLong(4, targetType);
    }

    Float targetValue = entity.getTargetValue();
    if (targetValue != null) {
      stmt.bindDouble(5, targetValue);
    }

    String accountId = entity.getAccountId();
    if (accountId != null) {
      stmt.bindString(6, accountId);
    }
    // synced is bound as a plain integer with no mapping, so any int the entity holds is stored as
    // it is.
    stmt.bindLong(7, entity.getSynced());
    // deleted is always written as 1 or 0, never NULL, matching its NOT NULL column.
    stmt.bindLong(8, entity.isDeleted() ? 1L : 0L);

    Long startTime = entity.getStartTime();
    if (startTime != null) {
      stmt.bindLong(9, startTime);
    }

    Long endTime = entity.getEndTime();
    if (endTime != null) {
      stmt.bindLong(10, endTime);
    }

    Long timestamp = entity.getTimestamp();
    if (timestamp != null) {
      stmt.bindLong(11, timestamp);
    }
    // duration is a primitive long and is always bound, matching DURATION NOT NULL.
    stmt.bindLong(12, entity.getDuration());

    Integer distance = entity.getDistance();
    if (distance != null) {
      stmt.bindLong(13, distance);
    }

    Float calorie = entity.getCalorie();
    if (calorie != null) {
      stmt.bindDouble(14, calorie);
    }

    Integer step = entity.getStep();
    if (step != null) {
      stmt.bindLong(15, step);
    }

    Integer heart = entity.getHeart();
    if (heart != null) {
      stmt.bindLong(16, heart);
    }

    String groups = entity.getGroups();
    if (groups != null) {
      stmt.bindString(17, groups);
    }

    Float swimTrips = entity.getSwimTrips();
    if (swimTrips != null) {
      // Float values such as swimTrips are widened to double for the REAL column and narrowed back
      // by getFloat in readEntity.
      stmt.bindDouble(18, swimTrips);
    }

    Integer swimDistance = entity.getSwimDistance();
    if (swimDistance != null) {
      stmt.bindLong(19, swimDistance);
    }

    Integer swimPoolLength = entity.getSwimPoolLength();
    if (swimPoolLength != null) {
      stmt.bindLong(20, swimPoolLength);
    }

    Integer swimStroke = entity.getSwimStroke();
    if (swimStroke != null) {
      stmt.bindLong(21, swimStroke);
    }
  }

  @Override
  public Long readKey(Cursor cursor, int offset) {
    // Reads _id at offset and returns null for NULL instead of 0.
    return cursor.isNull(offset + 0) ?
        null : cursor.getLong(offset + 0);
  }

  @Override
  public DbSportRecord readEntity(Cursor cursor, int offset) {
    // Each column is read at offset plus its ordinal; for example, offset 0 reads duration from
    // column 11. Nullable columns go through isNull, so NULL becomes null. type, synced, deleted
    // and duration are read directly because their columns are NOT NULL. deleted becomes true for
    // any nonzero stored value.
    DbSportRecord entity = new DbSportRecord( //
        cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
        cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hash
        cursor.getInt(offset + 2), // type
        cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // targetType
        cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // targetValue
        cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // accountId
        cursor.getInt(offset + 6), // synced
        cursor.getShort(offset + 7) != 0, // deleted
        cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // startTime
        cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // endTime
        cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timestamp
        cursor.getLong(offset + 11), // duration
        cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // distance
        cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13), // calorie
        cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // step
        cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // heart
        cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // groups
        cursor.isNull(offset + 17) ? null : cursor.getFloat(offset + 17), // swimTrips
        cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // swimDistance
        cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // swimPoolLength
        cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20) // swimStroke
    );
    return entity;
  }

  @Override
  protected Long updateKeyAfterInsert(DbSportRecord entity, long rowId) {
    // Writes the row id into the entity so that later getKey calls return it, and returns the same
    // value as the key.
    entity.setId(rowId);
    return rowId;
  }

  @Override
  public Long getKey(DbSportRecord entity) {
    // A null entity gives a null key.
    if (entity != null) {
      return entity.getId();
    } else {
      return null;
    }
  }

}
