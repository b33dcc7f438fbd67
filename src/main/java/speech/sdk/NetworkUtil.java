/*
 * Reports whether the active network is connected and is a mobile or Wi-Fi link, answering false
 * when the connectivity service, the active network or the lookup itself is unavailable.
 */
package speech.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
  public static boolean isMobileOrWifiConnected(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }

    NetworkInfo activeNetworkInfo = null;
    try {
      // getActiveNetworkInfo could throw exception.
      activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    } catch (Exception e) {
      return false;
    }

    if (activeNetworkInfo == null) {
      return false;
    }
    // Both conditions are needed: a connected link of any other type still yields false.
    return activeNetworkInfo.isConnected() && (
        activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
            activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
  }
}
