package speech.sdk;

import android.content.Context;

/**
 * Started with the app: makes the health and sport store and joins the watch's /health and
 * /sports messages and the health cloud sync to it; then hands each /sports message on.
 */
public class SportMessageDispatcher {
    private static final String TAG = "health.SportDispatcher";
    private static SportMessageDispatcher instance;

    private SportMessageDispatcher() {
    }

    public static synchronized SportMessageDispatcher getInstance() {
        if (instance == null) {
            instance = new SportMessageDispatcher();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance();
        AppHealthStore store = new AppHealthStore();
        HealthMessenger.getInstance().attach(store);
        HealthDataSync.getInstance().init(context);
    }

    public void dispatch(String path, byte[] payload) {
        Logger.debug(TAG, "sport message %s, %d bytes", path, payload == null ? 0 : payload.length);
    }
}
