/*
 * Keeps a table of asset records, each tying an app identity (package name plus signature digest)
 * to an asset digest and the time it was saved. One shared instance is created by initialize and
 * reached through getInstance. The read, save and delete methods all use the helper's writable
 * database, and rows are rebuilt into AssetKey values on read.
 */
package speech.sdk;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssetStorage {
    private final NodeDatabaseHelper database;
    private static AssetStorage instance;

    public AssetStorage(NodeDatabaseHelper database) {
        this.database = database;
    }

    public static void initialize(NodeDatabaseHelper database) {
        instance = new AssetStorage(database);
    }

    /**
     * Returns null until initialize has been called.
     */
    public static AssetStorage getInstance() {
        return instance;
    }

    /**
     * Closes the helper's database but leaves the instance reference in place.
     */
    public static void closeInstance() {
        if(instance != null) {
            instance.database.close();
        }

    }

    /**
     * Any exception while reading rows is logged and yields an empty list, dropping any rows
     * already read.
     */
    public List<AssetKey> getAllRecords() {
        Cursor c = this.database.getWritableDatabase().query("assetRecords", null, null, null, null, null, null);
        List<AssetKey> records;

        try {
            records = new ArrayList<>();

            while(c.moveToNext()) {
                records.add(AssetKey.of(AppKey.of(c.getString(c.getColumnIndex("packageName")), c.getString(c.getColumnIndex("signatureDigest"))), c.getString(c.getColumnIndex("assetDigest"))));
            }
        } catch (Exception e) {
            TransferLogger.log("AssetStorage", "Invalid asset format", e);
            return new ArrayList<>();
        } finally {
            c.close();
        }

        return records;
    }

    public final void saveRecord(AssetKey assetKey) {
        TransferLogger.log("AssetStorage", "save the record " + assetKey.entry.getId());
        ContentValues values = new ContentValues();
        values.put("packageName", assetKey.appKey.packageName);
        values.put("signatureDigest", assetKey.appKey.signature);
        values.put("assetDigest", assetKey.entry.getId());
        values.put("timestamp", Long.valueOf((new Date()).getTime()));
        // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE, so saving an existing package,
        // signature and digest combination replaces that row and refreshes its timestamp.
        this.database.getWritableDatabase().insertWithOnConflict("assetRecords", null, values, 5);
    }

    public void deleteRecord(AssetKey assetKey) {
        this.database.getWritableDatabase().delete("assetRecords", "packageName=? and signatureDigest=? and assetDigest=?", new String[]{assetKey.appKey.packageName, assetKey.appKey.signature, assetKey.entry.getId()});
    }
}
