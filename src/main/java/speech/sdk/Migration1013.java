/*
 * Upgrades the fitness database from 1012 to 1013 by adding a RESUME column to the POINT table
 * after migratePrevious has run; its next migration is Migration1012, built with the same context.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Migration1013 extends BaseMigration {

    private final Context context;

    public Migration1013(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public int migrate(@NonNull SQLiteDatabase db, int oldVersion) {
        migratePrevious(db, oldVersion);
        Logger.info("fit.db.migration", "Companion Migrate V1012 To V1013");
        addPointResumeColumn(db);
        return toVersion();
    }

    private void addPointResumeColumn(@NonNull SQLiteDatabase db) {
        // SQLite ignores the (0) in a type name and the statement gives no DEFAULT, so existing
        // point rows read RESUME as NULL.
        db.execSQL("ALTER TABLE POINT ADD COLUMN RESUME INT(0) " );
    }

    @Override
    public int fromVersion() {
        return 1012;
    }

    public int toVersion() {
        return 1013;
    }

    @Nullable
    @Override
    public Migration getNextMigration() {
        return new Migration1012(context);
    }
}
