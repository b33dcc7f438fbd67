package speech.sdk;

import android.util.Log;

/**
 * The logger of the card SDK, got from LoggerFactory. Its lines go to the listener that the app
 * sets, or to android.util.Log while none is set.
 */
public class SdkLogger {
    public interface LogListener {
        /** level is an android.util.Log priority. */
        void log(int level, String tag, String msg, Throwable tr);
    }

    private static volatile LogListener listener;

    public static void setLogListener(LogListener logListener) {
        listener = logListener;
    }

    public void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public void warn(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    private static void write(int level, String tag, String msg) {
        LogListener logListener = listener;
        if (logListener != null) {
            logListener.log(level, tag, msg, null);
        } else {
            Log.println(level, String.valueOf(tag), String.valueOf(msg));
        }
    }
}
