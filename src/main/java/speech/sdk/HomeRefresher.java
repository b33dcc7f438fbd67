package speech.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the home screen to look at the notification service again (the local broadcast
 * AppInitializer.ACTION_TRIGGER_NSERVICE, which the home screen handles). It asks once per home
 * screen: LifecycleHelper.reset allows the next request.
 */
public class HomeRefresher {
    private static boolean sRefreshed;

    public static synchronized void refresh() {
        if (sRefreshed) {
            return;
        }
        sRefreshed = true;
        LocalBroadcastManager.getInstance(AppContext.get())
                .sendBroadcast(new Intent("com.torsazo.companion.ACTION_TRIGGER_NSERVICE"));
    }

    static synchronized void reset() {
        sRefreshed = false;
    }
}
