/*
 * Opens the old sport database through SportDbHelper's open helper with the application context,
 * and wraps a database in a new SportPointDb session on each createDao call, with no caching.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SportDatabaseProvider {

    public static SQLiteDatabase openWritableDatabase(Context context) {
        SportDbHelper.SportDbOpenHelper helper = new SportDbHelper.SportDbOpenHelper(
            context.getApplicationContext(),
            "",
            null);
        return helper.getWritableDatabase();
    }

    public static SportPointDb createDao(SQLiteDatabase database) {
        SportDbHelper helper = new SportDbHelper(database);
        return helper.newSession();
    }
}
