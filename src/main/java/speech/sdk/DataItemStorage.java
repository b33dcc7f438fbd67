/*
 * Stores data item records in the DataItemRecord table, one row per app identity, item name (the
 * content uri) and source node, with the whole record encoded by DataItemCodec in the content
 * column. Every read decodes that blob back into a record. Apps that AppWhitelist treats as system
 * apps all share one fixed package and signature pair, so their items are visible to each other.
 * Lookups by key leave out records whose deleted flag is set, while getAllDataItems returns every
 * row. Failures are logged and turned into null or an empty list rather than thrown.
 */
package speech.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DataItemStorage {
    private final NodeDatabaseHelper database;

    public DataItemStorage(NodeDatabaseHelper database) {
        this.database = database;
    }

    /**
     * Reads every row, including records flagged deleted; any exception discards the partial list
     * and returns an empty one.
     */
    public List<DataItemRecord> getAllDataItems() {
        Cursor cursor = null;

        try {
            cursor = this.database.getWritableDatabase().query("DataItemRecord", null, null, null, null, null, null);
            List<DataItemRecord> records = new ArrayList<>();
            int columnIndex = cursor.getColumnIndex("content");

            while(cursor.moveToNext()) {
                records.add(DataItemCodec.decodeDataItem(cursor.getBlob(columnIndex)));
            }

            return records;
        } catch (Exception e) {
            TransferLogger.log("DataItemStorage", "Invalid dataItem format", e);
            return new ArrayList<>();
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the row was written.
     */
    public final void saveDataItem(DataItemRecord record) {
        try {
            TransferLogger.log("DataItemStorage", "save the record " + record.seqId);
            ContentValues values = new ContentValues();
            // System apps share a single storage key.
            if(!AppWhitelist.isSystemApp(record.appKey)) {
                values.put("packageName", record.appKey.packageName);
                values.put("signatureDigest", record.appKey.signature);
            } else {
                values.put("packageName", "system");
                values.put("signatureDigest", "metsys");
            }

            values.put("dataItemName", record.content.getUri());
            values.put("nodeId", record.nodeId);
            // The full record is kept in the blob; the separate columns serve only the queries.
            values.put("content", DataItemCodec.encodeDataItem(record));
            SQLiteDatabase db = this.database.getWritableDatabase();
            // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE, so this overwrites any row with
            // the same package, signature, item name and node id, per the unique index in
            // NodeDatabaseHelper.
            db.insertWithOnConflict("DataItemRecord", null, values, 5);
        } catch (Exception e) {
            TransferLogger.log("DataItemStorage", "insert dataItem failed.", e);
        }

    }

    /**
     * Looks up one item by app, uri and source node, mapping system apps to the shared key first.
     * Returns null if no row matches, if the record is flagged deleted or if reading fails, so
     * callers cannot tell these cases apart.
     */
    public DataItemRecord getDataItem(AppKey appKey, String uri, String sourceNodeId) {
        try {
            String packageName = appKey.packageName;
            String signatureDigest = appKey.signature;
            if(AppWhitelist.isSystemApp(appKey)) {
                packageName = "system";
                signatureDigest = "metsys";
            }

            // These four columns form the table's unique index, so at most one row can match.
            Cursor cursor = this.database.getWritableDatabase().query("DataItemRecord", null, "packageName=? and signatureDigest=? and dataItemName=? and nodeId=?", new String[]{packageName, signatureDigest, uri, sourceNodeId}, null, null, null);

            try {
                // Only the first matching row is considered.
                if(!cursor.moveToNext()) {
                    return null;
                }
                DataItemRecord dataItemRecord = DataItemCodec.decodeDataItem(cursor.getBlob(cursor.getColumnIndex("content")));
                TransferLogger.log("WearableServiceStub", "in getDataItemRecord(), dataItemRecord: " + dataItemRecord);
                if(!dataItemRecord.deleted) {
                    return dataItemRecord;
                }
                return null;
            } catch (Exception e) {
                TransferLogger.log("DataItemStorage", "Invalid dataItem format", e);
                return null;
            } finally {
                // Runs on every exit, including the early null returns above.
                cursor.close();
            }
        } catch (Exception e) {
            TransferLogger.log("DataItemStorage", "get dataItem failed.", e);
            return null;
        }
    }

    /**
     * Collects the live items with the given name for the app across every source node.
     */
    public List<DataItemRecord> getDataItemsByName(AppKey appKey, String uri) {
        try {
            String packageName = appKey.packageName;
            String signatureDigest = appKey.signature;
            if(AppWhitelist.isSystemApp(appKey)) {
                packageName = "system";
                signatureDigest = "metsys";
            }

            SQLiteDatabase db = this.database.getWritableDatabase();
            String query;
            String[] selectionArgs;
            // The calendar name is matched as a LIKE pattern.
            if("%calendar%".equals(uri)) {
                query = "packageName=? and signatureDigest=? and dataItemName like ?";
                selectionArgs = new String[]{packageName, signatureDigest, uri};
            } else {
                query = "packageName=? and signatureDigest=? and dataItemName=?";
                selectionArgs = new String[]{packageName, signatureDigest, uri};
            }

            Cursor cursor = db.query("DataItemRecord", null, query, selectionArgs, null, null, null);

            try {
                List<DataItemRecord> resultList = new ArrayList<>();

                while(cursor.moveToNext()) {
                    DataItemRecord dataItemRecord = DataItemCodec.decodeDataItem(cursor.getBlob(cursor.getColumnIndex("content")));
                    // Rows flagged deleted stay in the table but are skipped here.
                    if(!dataItemRecord.deleted) {
                        resultList.add(dataItemRecord);
                    }
                }

                return resultList;
            } catch (Exception e) {
                TransferLogger.log("DataItemStorage", "Invalid dataItem format", e);
                return new ArrayList<>();
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            TransferLogger.log("DataItemStorage", "insert dataItem failed.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns every live item the app owns, across all names and nodes.
     */
    public List<DataItemRecord> getDataItemsByPackage(AppKey appKey) {
        try {
            String packageName = appKey.packageName;
            String signatureDigest = appKey.signature;
            if(AppWhitelist.isSystemApp(appKey)) {
                packageName = "system";
                signatureDigest = "metsys";
            }

            Cursor cursor = this.database.getWritableDatabase().query("DataItemRecord", null, "packageName=? and signatureDigest=?", new String[]{packageName, signatureDigest}, null, null, null);

            try {
                List<DataItemRecord> records = new ArrayList<>();

                while(cursor.moveToNext()) {
                    DataItemRecord dataItemRecord = DataItemCodec.decodeDataItem(cursor.getBlob(cursor.getColumnIndex("content")));
                    if(!dataItemRecord.deleted) {
                        records.add(dataItemRecord);
                    }
                }

                return records;
            } catch (Exception e) {
                TransferLogger.log("DataItemStorage", "Invalid dataItem format", e);
                return new ArrayList<>();
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            TransferLogger.log("DataItemStorage", "insert dataItem failed.", e);
            return new ArrayList<>();
        }
    }
}
