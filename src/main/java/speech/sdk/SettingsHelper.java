package speech.sdk;

import android.content.Context;

/** The phone's settings that the health screens read: the "units" entry of "settings". */
public class SettingsHelper {
    private static final SettingsHelper INSTANCE = new SettingsHelper();

    public static SettingsHelper getInstance() {
        return INSTANCE;
    }

    /** "metric" or "imperial"; imperial when unset, as IUnitPolicy reads it. */
    public String getUnitSetting(Context context) {
        return SharedPrefs.getStringPreference(context, "settings", "units", "imperial");
    }

    public String getUnitSystem(Context context) {
        return getUnitSetting(context);
    }
}
