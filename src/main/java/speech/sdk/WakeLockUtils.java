/*
 * Wakes the device and holds the screen bright for at most three seconds, using a timed wake lock
 * that releases itself. Any failure is printed, also logged in debug builds, and otherwise
 * swallowed.
 */
package speech.sdk;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * 只使用WAKE_LOCK权限的唤醒
 */
public final class WakeLockUtils {
    private static String wakeLockTag = "SystemTools";
    /**
     * 3000 ms. The lock is acquired with this timeout and no reference is kept, so the timeout is
     * the only thing that releases it.
     */
    private static long wakeLockTimeout = 3 * 1000L;

    public static void acquireWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. ON_AFTER_RELEASE
            // keeps it on briefly after the timeout ends.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE
                            |PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            wl.acquire(wakeLockTimeout);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack trace is always printed. The tagged debug log is written only when Logger2
            // reports debug mode.
            if (Logger2.isDebug()) {
                Log.d(wakeLockTag, "", ex);
            }
        }
    }
}
