/*
 * Answers connection questions from the active network's NetworkInfo, and relies on the inherited
 * isMobileOrWifiConnected for the mobile-or-Wi-Fi case.
 */
package speech.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils extends NetworkUtil {

    /** True when the active network is connected, whatever its type. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** True for a connected mobile or Wi-Fi network. */
    public static boolean isNetworkAvailable(Context context) {
        return isMobileOrWifiConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected mobile network returns false here even when Wi-Fi is enabled but not active.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network, the result is null, and every check
        // here then returns false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
