package speech.sdk;

import android.content.Context;

/**
 * Whether the calendar still has to be written to the watch as data items: pending until a sync
 * has been done, kept across restarts.
 */
public class SyncFlagStore {
    private static final String PREFS = "calendar_sync_title";
    private static final String KEY_SYNCED = "calendar_items_synced";

    public static boolean needsSync() {
        return !AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SYNCED, false);
    }

    public static void clearSyncFlag() {
        AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SYNCED, true).apply();
    }
}
