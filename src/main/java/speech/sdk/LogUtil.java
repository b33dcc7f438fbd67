package speech.sdk;

/**
 * The application's logger. init names the tag of untagged lines and turns debug output on or off;
 * log(level, ...) takes the lines that SdkLogger hands on.
 */
public class LogUtil extends Logger {
    public static void init(String tag, boolean debugEnabled) {
        defaultTag = tag;
        debug = debugEnabled;
    }

    /** level is an android.util.Log priority. */
    public static void log(int level, String tag, String message, Throwable tr) {
        println(level, tag, message, tr);
    }
}
