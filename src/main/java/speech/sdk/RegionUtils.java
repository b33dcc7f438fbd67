package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The region of this build, kept in the "settings" preferences with the other app settings. The
 * overseas edition is the "com.torsazo.companion.global" package; the debug screen can switch the
 * region and the test mode.
 */
public class RegionUtils {
    private static final String PREF_NAME = "settings";
    private static final String KEY_OVERSEA = "oversea";
    private static final String KEY_TEST_MODE = "test_mode";
    private static final String OVERSEA_PACKAGE_NAME = "com.torsazo.companion.global";

    protected static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOversea() {
        Context context = AppContext.get();
        return getPref(context).getBoolean(KEY_OVERSEA,
                OVERSEA_PACKAGE_NAME.equals(context.getPackageName()));
    }

    public static void setOversea(boolean oversea) {
        getPref(AppContext.get()).edit().putBoolean(KEY_OVERSEA, oversea).apply();
    }

    public static boolean isTestMode(Context context) {
        return getPref(context).getBoolean(KEY_TEST_MODE, false);
    }

    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPref(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPref(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
