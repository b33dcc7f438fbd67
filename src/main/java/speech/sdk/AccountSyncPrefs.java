package speech.sdk;

import android.content.Context;

/**
 * The sync state of the watch's payment card account, kept in prefs "account_sync": whether a
 * download or an upload is due and whether the last sync was up to date. A new setup starts with
 * a download due, as the watch may carry another account.
 */
public class AccountSyncPrefs {
    private static final String PREF = "account_sync";
    private static final String KEY_DOWNLOAD = "download_pending";
    private static final String KEY_UPLOAD = "upload_pending";
    private static final String KEY_SYNCED = "synced";

    public static void init(Context context) {
        setDownloadPending(context, true);
    }

    public static void setDownloadPending(Context context, boolean pending) {
        SharedPrefs.putBooleanPreference(context, PREF, KEY_DOWNLOAD, pending);
    }

    public static void setUploadPending(Context context, boolean pending) {
        SharedPrefs.putBooleanPreference(context, PREF, KEY_UPLOAD, pending);
    }

    public static void setSynced(Context context, boolean synced) {
        SharedPrefs.putBooleanPreference(context, PREF, KEY_SYNCED, synced);
    }

    public static boolean needsDownload(Context context) {
        return SharedPrefs.getBooleanPreference(context, PREF, KEY_DOWNLOAD, false);
    }

    public static boolean needsUpload(Context context) {
        return SharedPrefs.getBooleanPreference(context, PREF, KEY_UPLOAD, false);
    }

    public static void clearSyncState(Context context) {
        SharedPrefs.removePreference(context, PREF, KEY_DOWNLOAD);
        SharedPrefs.removePreference(context, PREF, KEY_UPLOAD);
        SharedPrefs.removePreference(context, PREF, KEY_SYNCED);
    }
}
