/*
 * Opens node_v1.db at schema version 6 and defines its two tables, DataItemRecord and
 * assetRecords. Each table has a unique index over the columns that identify a row, and the
 * storage classes rely on those indexes so their replace-on-conflict inserts overwrite rows
 * instead of duplicating them.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NodeDatabaseHelper extends SQLiteOpenHelper {
    public NodeDatabaseHelper(Context context) {
        super(context, "node_v1.db", null, 6);
    }

    /**
     * Shared by onCreate and onUpgrade so both build the same schema.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE DataItemRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT,packageName TEXT NOT NULL,signatureDigest TEXT NOT NULL,dataItemName TEXT NOT NULL,nodeId TEXT NOT NULL,content BLOB NOT NULL );");
        db.execSQL("CREATE UNIQUE INDEX DataItemRecord_PackageDataItem ON DataItemRecord (packageName, signatureDigest, dataItemName, nodeId)");
        db.execSQL("CREATE TABLE assetRecords (_id INTEGER PRIMARY KEY AUTOINCREMENT,packageName TEXT NOT NULL,signatureDigest TEXT NOT NULL,assetDigest TEXT NOT NULL,timestamp INTEGER NOT NULL );");
        db.execSQL("CREATE UNIQUE INDEX assetRecords_PackageDataItem ON assetRecords (packageName, signatureDigest, assetDigest)");
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades discard all stored data and recreate the schema.
        db.execSQL("DROP TABLE IF EXISTS DataItemRecord");
        // Dropping a table in SQLite also drops its indexes, so these are normally no-ops; IF
        // EXISTS keeps them from failing.
        db.execSQL("DROP INDEX IF EXISTS DataItemRecord_PackageDataItem");
        db.execSQL("DROP TABLE IF EXISTS assetRecords");
        db.execSQL("DROP INDEX IF EXISTS assetRecords_PackageDataItem");
        createTables(db);
    }
}
