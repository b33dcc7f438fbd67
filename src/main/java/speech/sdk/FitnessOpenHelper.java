/*
 * Open helper for the fitness database that runs schema upgrades by choosing one migration from
 * the target version and handing it the old version.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class FitnessOpenHelper extends DaoMaster.OpenHelper {

    private final Context context;

    public FitnessOpenHelper(
        Context context,
        String name,
        SQLiteDatabase.CursorFactory factory)
    {
        super(context, name, factory);
        this.context = context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only newVersion picks the migration, so 1012, 1013 and 1014 each run their own class and
        // any other target version changes nothing here.
        switch (newVersion) {
            case 1012: new Migration1012(context).migrate(db, oldVersion);
                break;
            case 1013: new Migration1013(context).migrate(db, oldVersion);
                break;
            case 1014: new Migration1014(context).migrate(db, oldVersion);
                break;
        }
    }
}
