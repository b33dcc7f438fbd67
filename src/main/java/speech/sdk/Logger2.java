package speech.sdk;

/**
 * Logger whose debug output the debug screen turns on and off.
 */
public class Logger2 extends Logger {
    public static void setEnabled(boolean enabled) {
        debug = enabled;
    }

    public static boolean isEnabled() {
        return debug;
    }

    public static boolean isLoggable() {
        return debug;
    }

    /** Shown with the channel name on a long press of the main toolbar. */
    public static String getDebugInfo() {
        return "log " + (debug ? "debug" : "info") + ", tag " + defaultTag;
    }
}
