/*
 * Opens the fitness.db SQLite database and wraps it in DAO sessions. getDao keeps one shared
 * session for the process, while openWritableDatabase and createDao build new objects on every
 * call.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class FitnessDatabaseProvider {

    static private DaoProvider dataStore;

    public static SQLiteDatabase openWritableDatabase(Context context) {
        FitnessOpenHelper helper = new FitnessOpenHelper(
            context.getApplicationContext(),
            "fitness.db",
            null);
        return helper.getWritableDatabase();
    }

    public static DaoProvider createDao(SQLiteDatabase database) {
        DaoMaster daoMaster = new DaoMaster(database);
        return daoMaster.newSession();
    }

    /**
     * Synchronized so that two first callers cannot both open the database; the context is only
     * used on the first call.
     */
    synchronized public static DaoProvider getDao(Context context) {
        if (dataStore == null) {
            dataStore = createDao(openWritableDatabase(context));
        }
        return dataStore;
    }

}
