/*
 * Static accessors for persisted operation data: the last banner fetch time, the banner list JSON
 * and the pop-up list JSON. Each is kept under its own key in the preferences RegionUtils.getPref
 * returns for the application context.
 */
package speech.sdk;

import android.content.SharedPreferences;

public class OperationBannerPrefs extends RegionUtils {
    /**
     * Returns 0 when never set, so the daily refresh in OperationInitializer is immediately due.
     */
    public static long getLastBannerTime() {
        SharedPreferences pref = getPrefs();
        return pref.getLong("opreation_banner_last_time", 0);
    }

    public static void setLastBannerTime(long last_time) {
        SharedPreferences pref = getPrefs();
        pref.edit().putLong("opreation_banner_last_time", last_time).apply();
    }

    public static void setBannerList(String str) {
        SharedPreferences pref = getPrefs();
        pref.edit().putString("opreation_banner_list", str).apply();
    }

    /**
     * The empty-string default is what BannerLoader treats as nothing cached.
     */
    public static String getBannerList() {
        SharedPreferences pref = getPrefs();
        return pref.getString("opreation_banner_list", "");
    }

    private static SharedPreferences getPrefs() {
        return getPref(AppContext.get());
    }

    public static void setPopList(String str) {
        SharedPreferences pref = getPrefs();
        pref.edit().putString("opreation_pop_list", str).apply();
    }

    public static String getPopList() {
        SharedPreferences pref = getPrefs();
        return pref.getString("opreation_pop_list", "");
    }
}
