package mms;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsazo.companion.setting.CompanionSetting;

/**
 * The watch's settings kept per account on the phone: which account the watch was set up with.
 * The current account is held in memory and saved in the "watch_settings" preferences.
 */
public class WatchSettings {
    private static final String KEY_CURRENT_ACCOUNT = "key_current_account";
    private static String currentAccount;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("watch_settings", Context.MODE_PRIVATE);
    }

    public static String getWatchId(Context context) {
        return CompanionSetting.getWearDeviceId(context);
    }

    public static void setCurrentAccount(String account) {
        currentAccount = account;
    }

    public static void saveCurrentAccount(Context context, String account) {
        prefs(context).edit().putString(KEY_CURRENT_ACCOUNT, account).apply();
    }

    /** Drops everything kept for the account that is leaving. */
    public static void clearAccountData(Context context) {
        prefs(context).edit().clear().apply();
    }
}
