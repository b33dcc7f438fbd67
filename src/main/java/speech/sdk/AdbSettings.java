package speech.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * ADB over Bluetooth: the phone's own ADB switch, and the user's choice to run the hub that
 * carries ADB to the watch. The hub runs when both are on.
 */
public class AdbSettings {
    private static final String PREFS = "adb_hub";
    private static final String KEY_HUB_CHECKED = "hub_checked";

    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public static boolean isHubChecked(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_HUB_CHECKED, false);
    }

    public static void setHubChecked(Context context, boolean checked) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_HUB_CHECKED, checked).apply();
    }

    public static boolean isHubEnabled(Context context) {
        return isAdbEnabled(context) && isHubChecked(context);
    }
}
