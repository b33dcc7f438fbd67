/*
 * Every call ends in println, which applies the debug gate, formats, appends any stack trace and
 * writes one line through Log.println. The many overloads are aliases: each short or named form
 * forwards to verbose, debug, info, warn or error, which differ only in priority.
 */
package speech.sdk;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Static logger over android.util.Log. BtLog, TransferLogger, AppLog, Logger2, LogUtil, LogUtils
 * and TrackLogger extend it and log through these methods.
 * Verbose and debug lines are written only while debug is on: on builds other than "user", or as
 * set by LogUtil.init and Logger2.setEnabled. Info, warn and error lines are always written.
 * A message is used as a format only when arguments follow it.
 */
public class Logger {
    /**
     * Volatile because LogUtil.init and Logger2.setEnabled may flip it while other threads are
     * logging.
     */
    static volatile boolean debug = !"user".equals(Build.TYPE);
    /** Tag of the calls that name none. LogUtil.init sets it to the process name. */
    static String defaultTag = "Companion";

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static Logger4 withTag(String tag) {
        return Logger4.tag(tag);
    }

    /**
     * The single-argument forms log under defaultTag at debug priority and never format, so a
     * percent sign prints as is.
     */
    public static void log(String message) {
        println(Log.DEBUG, defaultTag, message, null);
    }

    public static void debug(String message) {
        println(Log.DEBUG, defaultTag, message, null);
    }

    public static void verbose(String tag, String format, Object... args) {
        println(Log.VERBOSE, tag, format, null, args);
    }

    public static void verbose(String tag, String message, Throwable tr, Object... args) {
        println(Log.VERBOSE, tag, message, tr, args);
    }

    public static void debug(String tag, String format, Object... args) {
        println(Log.DEBUG, tag, format, null, args);
    }

    public static void debug(String tag, String message, Throwable tr, Object... args) {
        println(Log.DEBUG, tag, message, tr, args);
    }

    public static void info(String tag, String format, Object... args) {
        println(Log.INFO, tag, format, null, args);
    }

    public static void info(String tag, String message, Throwable tr, Object... args) {
        println(Log.INFO, tag, message, tr, args);
    }

    public static void warn(String tag, String format, Object... args) {
        println(Log.WARN, tag, format, null, args);
    }

    public static void warn(String tag, String message, Throwable tr, Object... args) {
        println(Log.WARN, tag, message, tr, args);
    }

    public static void error(String tag, String format, Object... args) {
        println(Log.ERROR, tag, format, null, args);
    }

    public static void error(String tag, String message, Throwable tr, Object... args) {
        println(Log.ERROR, tag, message, tr, args);
    }

    public static void log(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void log(String tag, String message, Throwable tr, Object... args) {
        debug(tag, message, tr, args);
    }

    public static void d(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    /**
     * Java picks this Throwable overload whenever the third argument is a Throwable. So d(tag,
     * "failed %s", e) appends e's stack trace instead of formatting it, and the text keeps its
     * literal %s.
     */
    public static void d(String tag, String message, Throwable tr, Object... args) {
        debug(tag, message, tr, args);
    }

    public static void i(String tag, String format, Object... args) {
        info(tag, format, args);
    }

    public static void i(String tag, String message, Throwable tr, Object... args) {
        info(tag, message, tr, args);
    }

    public static void w(String tag, String format, Object... args) {
        warn(tag, format, args);
    }

    public static void w(String tag, String message, Throwable tr, Object... args) {
        warn(tag, message, tr, args);
    }

    public static void e(String tag, String format, Object... args) {
        error(tag, format, args);
    }

    public static void e(String tag, String message, Throwable tr, Object... args) {
        error(tag, message, tr, args);
    }

    /**
     * logFormat, logFormatted, debugFormat and debugf make the same call as d.
     */
    public static void logFormat(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void logFormatted(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void debugf(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void infof(String tag, String format, Object... args) {
        info(tag, format, args);
    }

    /**
     * logThrowable and logException write at debug priority, so their lines vanish while debug is
     * off; logError writes at error priority.
     */
    public static void logThrowable(String tag, String message, Throwable tr) {
        debug(tag, message, tr);
    }

    public static void logException(String tag, String message, Throwable tr) {
        debug(tag, message, tr);
    }

    public static void infoWithThrowable(String tag, String message, Throwable tr, Object... args) {
        info(tag, message, tr, args);
    }

    public static void logError(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }

    static void println(int priority, String tag, String message, Throwable tr, Object... args) {
        // VERBOSE and DEBUG sit below INFO, so only those two are dropped while debug is off.
        if (priority < Log.INFO && !debug) {
            return;
        }
        if (message != null && args != null && args.length > 0) {
            // Locale.US keeps ASCII digits and a dot decimal whatever the device language: "%.1f"
            // with 2.5 gives "2.5", not "2,5".
            message = String.format(Locale.US, message, args);
        }
        if (tr != null) {
            // With a null message and a throwable, the line reads "null" followed by the trace.
            message = message + '\n' + Log.getStackTraceString(tr);
        }
        // String.valueOf passes the text "null" rather than a null tag or message to Log.println.
        Log.println(priority, String.valueOf(tag), String.valueOf(message));
    }
}
