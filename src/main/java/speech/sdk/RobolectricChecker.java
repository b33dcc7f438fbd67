/*
 * Reports whether Build.FINGERPRINT is exactly the string robolectric.
 */
package speech.sdk;

import android.os.Build;

public class RobolectricChecker {

    public static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
