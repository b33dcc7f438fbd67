/*
 * Maps Item workout records to the ITEM table and back across eighteen columns. The key is the
 * Long internalid, stored in column INTERNALID, while the String id field is stored in the column
 * named _id. getKey, readKey and updateKeyAfterInsert all work on internalid. bindValues writes
 * field n to statement parameter n+1 and readEntity reads it from cursor column offset+n, so the
 * ordinals, both methods and the Item constructor arguments must stay aligned. internalid, id,
 * startTime, endTime, timestamp and accountId are null-checked in both directions, and the rest
 * are primitives.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.Item;

import de.greenrobot.dao.Property;

/** 
 * DAO for table "ITEM".
*/
public class ItemDao extends AbstractDao<Item, Long> {

    public static final String TABLENAME = "ITEM";

    /**
     * Properties of entity Item and their column names.
     */
    public static class Properties {
        /**
         * The primary key flag is set here, not on Id below, and its column is INTERNALID rather
         * than _id.
         */
        public final static Property Internalid = new Property(0, Long.class, "internalid", true, "INTERNALID");
        /**
         * This String property is stored in the _id column but is not the primary key.
         */
        public final static Property Id = new Property(1, String.class, "id", false, "_id");
        public final static Property IsSync = new Property(2, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property Deleted = new Property(3, boolean.class, "deleted", false, "DELETED");
        public final static Property StartTime = new Property(4, Long.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(5, Long.class, "endTime", false, "END_TIME");
        public final static Property Timestamp = new Property(6, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Kilo = new Property(7, float.class, "kilo", false, "KILO");
        public final static Property Speed = new Property(8, float.class, "speed", false, "SPEED");
        public final static Property Pace = new Property(9, float.class, "pace", false, "PACE");
        public final static Property Calorie = new Property(10, int.class, "calorie", false, "CALORIE");
        public final static Property Step = new Property(11, int.class, "step", false, "STEP");
        public final static Property Heart = new Property(12, int.class, "heart", false, "HEART");
        public final static Property Time = new Property(13, long.class, "time", false, "TIME");
        public final static Property TargetValue = new Property(14, float.class, "targetValue", false, "TARGET_VALUE");
        public final static Property TargetType = new Property(15, int.class, "targetType", false, "TARGET_TYPE");
        public final static Property Exercise = new Property(16, int.class, "exercise", false, "EXERCISE");
        public final static Property AccountId = new Property(17, String.class, "accountId", false, "ACCOUNT_ID");
    }


    protected ItemDao() {
        super(null, null);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Item entity) {
        // Clearing all bindings first is what makes each skipped null field (parameters 1, 2, 5,
        // 6, 7 and 18) bind as SQL NULL.
        stmt.clearBindings();
 
        Long internalid = entity.getInternalid();
        if (internalid != null) {
            stmt.bindLong(1, internalid);
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }
        // Both flags are stored as 1 or 0, and readEntity reads them back with getShort != 0.
        stmt.bindLong(3, entity.isSync() ? 1l: 0l);
        stmt.bindLong(4, entity.isDeleted() ? 1l: 0l);
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(5, startTime);
        }
 
        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(6, endTime);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(7, timestamp);
        }
        // kilo, speed, pace and targetValue are floats widened to double for binding and narrowed
        // again by getFloat on read, so a value such as 2.5f round-trips exactly.
        stmt.bindDouble(8, entity.getKilo());
        stmt.bindDouble(9, entity.getSpeed());
        stmt.bindDouble(10, entity.getPace());
        stmt.bindLong(11, entity.getCalorie());
        stmt.bindLong(12, entity.getStep());
        stmt.bindLong(13, entity.getHeart());
        // time is a primitive long and is always bound, unlike the nullable startTime, endTime and
        // timestamp.
        stmt.bindLong(14, entity.getTime());
        stmt.bindDouble(15, entity.getTargetValue());
        stmt.bindLong(16, entity.getTargetType());
        stmt.bindLong(17, entity.getExercise());
 
        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(18, accountId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads internalid, which sits first at offset+0. The String id at offset+1 is not the
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Item readEntity(Cursor cursor, int offset) {
        // With offset 3, for example, internalid is read from column 3 and accountId from column
        // 20, so the cursor must hold the eighteen columns in Properties order starting at offset.
        Item entity = new Item( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // internalid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.getShort(offset + 2) != 0, // isSync
            cursor.getShort(offset + 3) != 0, // deleted
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // startTime
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // endTime
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // timestamp
            cursor.getFloat(offset + 7), // kilo
            cursor.getFloat(offset + 8), // speed
            cursor.getFloat(offset + 9), // pace
            cursor.getInt(offset + 10), // calorie
            cursor.getInt(offset + 11), // step
            cursor.getInt(offset + 12), // heart
            cursor.getLong(offset + 13), // time
            cursor.getFloat(offset + 14), // targetValue
            cursor.getInt(offset + 15), // targetType
            cursor.getInt(offset + 16), // exercise
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // accountId
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Item entity, long rowId) {
        // Stores the new row id in internalid and leaves the String id untouched.
        entity.setInternalid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Item entity) {
        if(entity != null) {
            // Returns internalid, so an Item that has only its String id set has a null key.
            return entity.getInternalid();
        } else {
            return null;
        }
    }
    
}
