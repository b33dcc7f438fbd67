/*
 * Upgrades the fitness database from 1013 to 1014 by adding swim columns to the POINT and RECORD
 * tables after migratePrevious has run; its next migration is Migration1013.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Migration1014 extends BaseMigration{

    private final Context context;

    public Migration1014(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public int migrate(@NonNull SQLiteDatabase db, int oldVersion) {
        migratePrevious(db, oldVersion);
        Logger.info("fit.db.migration", "Companion Migrate V1013 To V1014");
        addPointSwimColumns(db);
        addRecordSwimColumns(db);
        return toVersion();
    }

    /**
     * SQLite adds one column per ALTER TABLE statement, hence four calls; the (-1) in each type
     * name is ignored and sets no default, so existing rows hold NULL.
     */
    private void addPointSwimColumns(@NonNull SQLiteDatabase db) {
        db.execSQL("ALTER TABLE POINT ADD COLUMN SWIM_TRIPS REAL(-1) " );
        db.execSQL("ALTER TABLE POINT ADD COLUMN SWIM_DISTANCE INT(-1) " );
        db.execSQL("ALTER TABLE POINT ADD COLUMN SWIM_STROKE INT(-1) " );
        db.execSQL("ALTER TABLE POINT ADD COLUMN SWIM_TYPE INT(-1) " );
    }

    /**
     * RECORD gets SWIM_POOL_LENGTH where POINT gets SWIM_TYPE; running either method on a table
     * that already has one of these columns makes execSQL throw.
     */
    private void addRecordSwimColumns(@NonNull SQLiteDatabase db) {
        db.execSQL("ALTER TABLE RECORD ADD COLUMN SWIM_TRIPS REAL(-1) " );
        db.execSQL("ALTER TABLE RECORD ADD COLUMN SWIM_DISTANCE INT(-1) " );
        db.execSQL("ALTER TABLE RECORD ADD COLUMN SWIM_POOL_LENGTH INT(-1) " );
        db.execSQL("ALTER TABLE RECORD ADD COLUMN SWIM_STROKE INT(-1) " );
    }

    @Override
    public int fromVersion() {
        return 1013;
    }

    public int toVersion() {
        return 1014;
    }

    @Nullable
    @Override
    public Migration getNextMigration() {
        return new Migration1013(context);
    }
}
