package speech.sdk;

import android.support.annotation.NonNull;

/**
 * One step of a schema upgrade, run inside the upgrade's transaction.
 */
public abstract class DbMigration {
    public abstract void migrate(@NonNull Filter executor);
}
