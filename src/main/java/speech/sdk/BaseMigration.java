package speech.sdk;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

/**
 * A fitness.db upgrade step that first runs the steps before it when the database is older than
 * this step's start.
 */
public abstract class BaseMigration implements Migration {

    public abstract int toVersion();

    protected void migratePrevious(@NonNull SQLiteDatabase db, int oldVersion) {
        Migration previous = getNextMigration();
        if (previous != null && oldVersion < fromVersion()) {
            previous.migrate(db, oldVersion);
        }
    }
}
