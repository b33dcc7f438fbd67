/*
 * Maps Steps samples to the STEPS table and back, with the value column held as a long. The
 * ordinals in Properties fix the layout: bindValues writes field n to statement parameter n+1, and
 * readEntity reads it at cursor column offset+n. Properties, both methods and the Steps
 * constructor arguments must therefore change in step. The nullable Long id is the key that
 * updateKeyAfterInsert sets and getKey returns.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.Steps;

import de.greenrobot.dao.Property;

/** 
 * DAO for table "STEPS".
*/
public class StepsDao extends AbstractDao<Steps, Long> {

    public static final String TABLENAME = "STEPS";

    /**
     * Properties of entity Steps and their column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, long.class, "time", false, "TIME");
        public final static Property ItemId = new Property(2, String.class, "itemId", false, "ITEM_ID");
        public final static Property AccountId = new Property(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property IsSync = new Property(4, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property Value = new Property(5, long.class, "value", false, "VALUE");
    }


    protected StepsDao() {
        super(null, null);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Steps entity) {
        // Without this reset, a null itemId or accountId would keep whatever an earlier bind left
        // in parameter 3 or 4 rather than binding SQL NULL.
        stmt.clearBindings();
 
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
        // The sync flag is stored as 1 or 0, and readEntity maps any nonzero value back to true.
        stmt.bindLong(5, entity.isSync() ? 1l: 0l);
        // The value is a long here and keeps its full 64-bit range in both directions, unlike the
        // int value in HeartRate.
        stmt.bindLong(6, entity.getValue());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null rather than 0 when the id column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Steps readEntity(Cursor cursor, int offset) {
        // Only id, itemId and accountId may come back null. Time and value are read directly as
        // longs.
        Steps entity = new Steps( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // time
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // itemId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accountId
            cursor.getShort(offset + 4) != 0, // isSync
            cursor.getLong(offset + 5) // value
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Steps entity, long rowId) {
        // Stores the row id as the entity's id, so the entity and the returned key agree.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Steps entity) {
        // Gives null for a null entity or for one never given an id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
