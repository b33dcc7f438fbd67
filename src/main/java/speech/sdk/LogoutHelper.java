package speech.sdk;

import com.android.volley.RequestQueue;
import com.torsazo.companion.AppInitializer;

/**
 * Resets what the app keeps of the previous account when the account changes: the answers that
 * the app's request queue has cached.
 */
public class LogoutHelper {

    public static void logout() {
        RequestQueue queue = AppInitializer.getInstance(AppContext.getContext()).appRequestQueue;
        if (queue != null) {
            queue.getCache().clear();
        }
    }
}
