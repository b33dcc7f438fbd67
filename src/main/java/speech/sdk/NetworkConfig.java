/*
 * Network settings: mutable static server URLs, proxy and timeout values, and helpers that pick
 * the speech server URL and classify the active connection. getServerUrl resolves the endpoint in
 * priority order from an override, DebugFlags and the DeviceConfig ROM checks. It consults
 * isProxyEnabled to choose between the configurable proxy-field URLs and fixed built-in hosts. The
 * connectivity helpers query ConnectivityManager on every call and report -1 for no connection, 0,
 * 1 or 2.
 */
package speech.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkConfig {

    public static String mainServerUrl = "https://speech-reverse-proxy.vendor.example";
    public static String backupServerUrl = "https://speech-reverse-proxy.vendor.example";
    public static String proxyServerUrl = "https://speech-reverse-proxy.vendor.example";
    public static boolean proxyEnabled = false;
    public static boolean testMode = false;

    public static int connectTimeoutMs = 20000;
    public static int shortTimeoutMs = 10000;
    public static int readTimeoutMs = 20000;

    /**
     * Hold the same values that getNetworkType returns, but they are plain mutable statics rather
     * than constants.
     */
    public static int NETWORK_UNKNOWN = -1;
    public static int NETWORK_2G = 0;
    public static int NETWORK_3G = 1;
    public static int NETWORK_WIFI = 2;

    /**
     * When non-empty, it takes priority over every other server choice and turns the proxy off.
     */
    private volatile static String overrideUrl;

    public static String getServerUrl() {
        // Read once into a local, so the emptiness check and the returned value come from the same
        // read of the volatile field.
        String url = overrideUrl;
        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        // Order matters: devServer beats testServer, which beats the ROM checks. With both flags
        // set, the dev host is returned and isProxyEnabled reports false.
        if (DebugFlags.devServer) {
            url = "http://dev.devhost.example";
        } else if (DebugFlags.testServer) {
            url = isProxyEnabled() ? proxyServerUrl : "https://a.vendor.example";
        } else if (DeviceConfig.isGlobalRom()) {
            url = isProxyEnabled() ? backupServerUrl : "http://s.globalhost.example";
        } else if (DeviceConfig.isTaiwanRom()) {
            url = isProxyEnabled() ? mainServerUrl : "http://m.vendor.example";
        } else {
            url = isProxyEnabled() ? mainServerUrl : "http://m.vendor.example";
        }
        return url;
    }

    public static boolean isProxyEnabled() {
        // Because this returns false under devServer or a non-empty override, the proxyEnabled
        // field only affects the test, ROM-specific and default branches.
        if (DebugFlags.devServer || !TextUtils.isEmpty(overrideUrl)) {
            return false;
        } else {
            return proxyEnabled;
        }
    }

    public static String getUserInfoUploadUrl() {
        String url;
        if (DebugFlags.testServer) {
            url = "https://user-center-a.vendor.example/user_info_upload";
        } else {
            url = "https://user-center.vendor.example/user_info_upload";
        }

        return url;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires a non-null context. A missing active network counts as not connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // -1: 无网络
        int netType = -1;
        if (netInfo != null && netInfo.isConnected()) {
            // Only a connected active network is mapped; otherwise the result stays -1.
            netType = mapNetworkType(netInfo.getType(), netInfo.getSubtype());
        }
        return netType;
    }

    // 0: 2G, 1: 3G及以上, 2: WiFi
    private static int mapNetworkType(int type, int subType) {
        // Any type other than Wi-Fi or mobile, and any unlisted mobile subtype, falls through to
        // 0. For example, TYPE_MOBILE with NETWORK_TYPE_LTE gives 1.
        int netType = 0;
        if (type == ConnectivityManager.TYPE_WIFI) {
            netType = 2;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_NR:
                    netType = 1;
                    break;
                default:
                    netType = 0;
                    break;
            }
        }
        return netType;
    }

    public static String getPackageName() {
        // A fixed string, independent of the host application's Context.
        return "com.example.streaming.sdk";
    }
}
