package speech.sdk;

/**
 * The logger of the wearable services.
 */
public class AppLog extends Logger {
    public static void debugError(String tag, String message, Throwable tr) {
        debug(tag, message, tr);
    }
}
