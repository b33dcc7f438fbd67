/*
 * Reports whether the stored subscriptions hold an index for the sleep or the heart-tracking
 * capability string; each call reads the storage again.
 */
package speech.sdk;

import android.content.Context;

public class SleepCapabilities {

    public static boolean isSleepCapable(Context context) {
        return HealthMessenger.getStorage().getSubscriptions(context)
                .hasIndex(context.getString(R.string.capability_sleep_application));
    }

    public static boolean isHeartTrackingCapable(Context context) {
        return HealthMessenger.getStorage().getSubscriptions(context)
                .hasIndex(context.getString(R.string.capability_heart_tracking));
    }

}
