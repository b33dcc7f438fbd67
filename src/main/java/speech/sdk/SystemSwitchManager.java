package speech.sdk;

import android.content.Context;

/**
 * The test-mode switch of the debug screen (test servers instead of the live ones), kept in the
 * settings with the region (RegionUtils.isTestMode reads it).
 */
public class SystemSwitchManager {
    private static final String KEY_TEST_MODE = "test_mode";
    private static SystemSwitchManager instance;

    public static synchronized SystemSwitchManager getInstance() {
        if (instance == null) {
            instance = new SystemSwitchManager();
        }
        return instance;
    }

    /** Reports the stored switch at start. */
    public void init() {
        Logger2.info("SystemSwitchManager", "test mode " + RegionUtils.isTestMode(AppContext.get()));
    }

    public void setSwitch(Context context, boolean on) {
        RegionUtils.getPref(context).edit().putBoolean(KEY_TEST_MODE, on).apply();
    }
}
