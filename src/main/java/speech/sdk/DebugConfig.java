/*
 * Debug flag on for any build type except "user"; settable at runtime.
 */
package speech.sdk;

import android.os.Build;

public class DebugConfig {
    public static boolean debugEnabled = !Build.TYPE.equals("user");

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
