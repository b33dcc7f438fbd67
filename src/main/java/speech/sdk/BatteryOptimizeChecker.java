package speech.sdk;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Whether the system leaves this app out of battery optimization (needed to keep the watch link
 * alive in the background).
 */
public class BatteryOptimizeChecker {
    public static boolean isIgnoringOptimization(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
