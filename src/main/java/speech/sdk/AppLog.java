package speech.sdk;

/**
 * The logger of the wearable services. a and b are the names some callers use for error and debug.
 */
public class AppLog extends Logger {
    public static void a(String tag, String message, Throwable tr, Object... args) {
        error(tag, message, tr, args);
    }

    public static void b(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void b(String tag, String message, Throwable tr, Object... args) {
        debug(tag, message, tr, args);
    }

    public static void debugError(String tag, String message, Throwable tr) {
        debug(tag, message, tr);
    }
}
