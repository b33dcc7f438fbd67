/*
 * Maps ControlTime objects to rows of the CONTROL_TIME table and back. The ordinals in Properties
 * fix the column order that both directions rely on. bindValues writes field n to statement
 * parameter n+1, and readEntity reads field n from cursor column offset+n, so Properties, both
 * methods and the ControlTime constructor arguments must change together. The nullable Long id is
 * the key: getKey reads it, and updateKeyAfterInsert fills it in from a row id.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.ControlTime;

import de.greenrobot.dao.Property;

/** 
 * DAO for table "CONTROL_TIME".
*/
public class ControlTimeDao extends AbstractDao<ControlTime, Long> {

    public static final String TABLENAME = "CONTROL_TIME";

    /**
     * Properties of entity ControlTime and their column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, long.class, "time", false, "TIME");
        public final static Property ItemId = new Property(2, String.class, "itemId", false, "ITEM_ID");
        public final static Property AccountId = new Property(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property IsSync = new Property(4, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property Type = new Property(5, int.class, "type", false, "TYPE");
    }


    protected ControlTimeDao() {
        super(null, null);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ControlTime entity) {
        // Every parameter is reset to NULL first, so each null field skipped below binds as SQL
        // NULL instead of keeping a value from an earlier entity bound to the same statement.
        stmt.clearBindings();
 
        // For example, an entity with id null, time 1000, itemId "a", accountId null, isSync true
        // and type 2 binds NULL, 1000, "a", NULL, 1, 2 to parameters 1 through 6.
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
        // Booleans are stored as 1 or 0, and readEntity treats any nonzero value as true.
        stmt.bindLong(5, entity.isSync() ? 1l: 0l);
        stmt.bindLong(6, entity.getType());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The id sits at offset+0, so a NULL key column gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ControlTime readEntity(Cursor cursor, int offset) {
        ControlTime entity = new ControlTime( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // time
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // itemId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accountId
            cursor.getShort(offset + 4) != 0, // isSync
            cursor.getInt(offset + 5) // type
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ControlTime entity, long rowId) {
        // The row id is written back into the entity so later getKey calls return it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ControlTime entity) {
        // A null entity and an entity whose id is still null both give null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
