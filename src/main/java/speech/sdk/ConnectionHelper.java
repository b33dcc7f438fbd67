package speech.sdk;

/**
 * The watch connection as the app last heard it: when the watch last connected.
 */
public class ConnectionHelper {
    private static volatile long lastConnectedMillis;

    public static void onConnected() {
        lastConnectedMillis = System.currentTimeMillis();
    }

    public static long getLastConnectedMillis() {
        return lastConnectedMillis;
    }
}
