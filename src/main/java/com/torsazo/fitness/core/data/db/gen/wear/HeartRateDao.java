/*
 * Converts HeartRate samples to and from rows of the HEART_RATE table. A row holds a nullable Long
 * id key, a time, nullable itemId and accountId strings, a sync flag stored as an integer, and an
 * int value. The ordinals in Properties set the order: bindValues puts field n into statement
 * parameter n+1, and readEntity takes it from cursor column offset+n, so a column that is added or
 * moved must change Properties, both methods and the constructor call together.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.HeartRate;

import de.greenrobot.dao.Property;

/** 
 * DAO for table "HEART_RATE".
*/
public class HeartRateDao extends AbstractDao<HeartRate, Long> {

    public static final String TABLENAME = "HEART_RATE";

    /**
     * Properties of entity HeartRate and their column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, long.class, "time", false, "TIME");
        public final static Property ItemId = new Property(2, String.class, "itemId", false, "ITEM_ID");
        public final static Property AccountId = new Property(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property IsSync = new Property(4, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property Value = new Property(5, int.class, "value", false, "VALUE");
    }


    protected HeartRateDao() {
        super(null, null);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, HeartRate entity) {
        // Clearing first makes each null field skipped below bind as SQL NULL.
        stmt.clearBindings();
 
        // For example, id null, time 5000, itemId "x", accountId null, isSync false and value 72
        // bind NULL, 5000, "x", NULL, 0, 72 to parameters 1 through 6.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTime());
 
        String itemId = entity.getItemId();
        if (itemId != null) {
            stmt.bindString(3, itemId);
        }
 
        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(4, accountId);
        }
        // The flag is stored as 1 or 0 and read back with getShort != 0.
        stmt.bindLong(5, entity.isSync() ? 1l: 0l);
        stmt.bindLong(6, entity.getValue());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public HeartRate readEntity(Cursor cursor, int offset) {
        // Only id, itemId and accountId are checked with isNull. Time, isSync and value are read
        // straight into primitives.
        HeartRate entity = new HeartRate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // time
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // itemId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accountId
            cursor.getShort(offset + 4) != 0, // isSync
            cursor.getInt(offset + 5) // value
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(HeartRate entity, long rowId) {
        // Stores the row id as the entity's id and returns the same value boxed.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(HeartRate entity) {
        // Returns null for a null entity or for one never given an id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
