/*
 * Sets the current thread's traffic stats tag and logs a warning when a different tag, other than
 * 0 or -1, is already set; the new tag replaces it either way.
 */
package speech.sdk;

import android.net.TrafficStats;

public class TrafficStatUtils {

    public static void setTrafficTag(int newTag) {
        int oldTag = TrafficStats.getThreadStatsTag();
        if(oldTag != 0 && oldTag != -1) {
            if(oldTag != newTag) {
                Logger.warn("TrafficStatUtils", "tag [%d] already exist when set tag [0x%x]", oldTag, newTag);
            }
        }

        TrafficStats.setThreadStatsTag(newTag);
    }

    public static void clearTrafficTag() {
        TrafficStats.clearThreadStatsTag();
    }
}
