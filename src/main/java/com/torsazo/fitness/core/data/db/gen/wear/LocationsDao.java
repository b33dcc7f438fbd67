/*
 * Converts Locations fixes to and from rows of the LOCATIONS table. A row holds a nullable Long id
 * key, a time, nullable itemId and accountId strings, a sync flag stored as an integer, and lat,
 * lon and acc. The ordinals in Properties govern both directions: bindValues puts field n into
 * statement parameter n+1, and readEntity takes it from cursor column offset+n. Reordering a
 * column therefore means changing Properties, both methods and the Locations constructor arguments
 * together. updateKeyAfterInsert copies a row id into the entity, and getKey reads it back.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import speech.sdk.AbstractDao;
import speech.sdk.Locations;

import de.greenrobot.dao.Property;

/** 
 * DAO for table "LOCATIONS".
*/
public class LocationsDao extends AbstractDao<Locations, Long> {

    public static final String TABLENAME = "LOCATIONS";

    /**
     * Properties of entity Locations and their column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, long.class, "time", false, "TIME");
        public final static Property ItemId = new Property(2, String.class, "itemId", false, "ITEM_ID");
        public final static Property AccountId = new Property(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property IsSync = new Property(4, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property Lat = new Property(5, double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(6, double.class, "lon", false, "LON");
        public final static Property Acc = new Property(7, float.class, "acc", false, "ACC");
    }


    protected LocationsDao() {
        super(null, null);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Locations entity) {
        // Resetting first leaves parameters 1, 3 and 4 as SQL NULL whenever id, itemId or
        // accountId is null.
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
        // The sync flag is stored as 1 or 0 and read back as true for any nonzero value.
        stmt.bindLong(5, entity.isSync() ? 1l: 0l);
        // lat and lon are bound as doubles unchanged. acc is a float widened to double here and
        // narrowed again by getFloat in readEntity.
        stmt.bindDouble(6, entity.getLat());
        stmt.bindDouble(7, entity.getLon());
        stmt.bindDouble(8, entity.getAcc());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Locations readEntity(Cursor cursor, int offset) {
        // For example, with offset 0 and a row of 7, 1000, NULL, NULL, 1, 1.5, 2.5, 3.0, the
        // entity gets id 7, time 1000, null itemId and accountId, isSync true, lat 1.5, lon 2.5
        // and acc 3.0f.
        Locations entity = new Locations( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // time
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // itemId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accountId
            cursor.getShort(offset + 4) != 0, // isSync
            cursor.getDouble(offset + 5), // lat
            cursor.getDouble(offset + 6), // lon
            cursor.getFloat(offset + 7) // acc
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Locations entity, long rowId) {
        // Sets the id from the row id and returns it boxed as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Locations entity) {
        // Gives null for a null entity or for one whose id has not been set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
