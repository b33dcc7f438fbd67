/*
 * Creates one main-looper Handler on first use, under the class lock, and gives every caller that
 * same Handler.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static Handler handler;

    private MainThread() {
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
