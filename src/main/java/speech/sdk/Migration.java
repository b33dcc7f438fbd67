package speech.sdk;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One step of fitness.db's upgrade; getNextMigration is the step before it, run first.
 */
public interface Migration {

    /** Upgrades db from oldVersion; returns the version reached. */
    int migrate(@NonNull SQLiteDatabase db, int oldVersion);

    int fromVersion();

    @Nullable
    Migration getNextMigration();
}
