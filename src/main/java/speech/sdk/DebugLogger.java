/*
 * Gates log output by a level and copies each emitted line to a text file on external storage, one
 * file per day. The static level flags are set in the static block from the build type, and
 * enableDebugLevel can lower the level to debug. Each public logging method checks either the
 * system loggable setting for the SpeechSDK tag or its own flag, then calls logInternal before
 * logcat. logInternal adds the process and thread ids and passes the line to the lazily created
 * singleton. Its synchronized writeLog owns the writer, reopens the file when the date changes and
 * drops the writer after a write error.
 */
package speech.sdk;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DebugLogger
{
  /**
   * setLevel rewrites all six flags together; a level is on when it comes at or after currentLevel
   * in LogLevel order.
   */
  public static boolean verboseEnabled = false;
  public static boolean debugEnabled = false;
  public static boolean infoEnabled = false;
  public static boolean warnEnabled = false;
  public static boolean errorEnabled = false;
  public static boolean assertEnabled = false;
  private static LogLevel currentLevel;
  /**
   * This is null when external storage is not mounted at class load, and then openLogFile returns
   * false on every call, so nothing is written to file.
   */
  public static final String logDirectory = Environment.getExternalStorageState().equals("mounted")
    ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/speechsdk/" : null;
  /**
   * The value is read once at class load, so later changes to DeviceConfig.debugMode do not affect
   * it. While it is true, logInternal writes nothing to file, but logcat output still happens.
   */
  private static final boolean skipLogging = DeviceConfig.debugMode.booleanValue();
  private static DebugLogger instance = null;
  private String currentFileDate;
  private BufferedWriter writer = null;
  /**
   * These formatters are used only from synchronized writeLog, so the non-thread-safe
   * SimpleDateFormat and Calendar are never used by two threads at once.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.getDefault());
  private Calendar calendar = Calendar.getInstance();

  static
  {
    // User builds start at W, which turns on warn, error and assert. Other builds start at D,
    // which turns on everything except verbose.
    setLevel(Build.TYPE.equals("user") ? LogLevel.W : LogLevel.D);
  }

  public static void enableDebugLevel()
  {
    Log.i("Dbg", "set log level to debug");
    setLevel(LogLevel.D);
  }

  private static void setLevel(LogLevel level)
  {
    currentLevel = level;
    verboseEnabled = isLevelEnabled(LogLevel.V);
    debugEnabled = isLevelEnabled(LogLevel.D);
    infoEnabled = isLevelEnabled(LogLevel.I);
    warnEnabled = isLevelEnabled(LogLevel.W);
    errorEnabled = isLevelEnabled(LogLevel.E);
    assertEnabled = isLevelEnabled(LogLevel.A);
  }

  public static boolean isDebugEnabled()
  {
    return (Log.isLoggable("SpeechSDK", Log.VERBOSE)) || (verboseEnabled);
  }

  private static boolean isLevelEnabled(LogLevel level)
  {
    return currentLevel.compareTo(level) <= 0;
  }

  public static int verbose(String tag, String message)
  {
    // Either the system property for the SpeechSDK tag or the static flag enables output. The
    // logcat call itself uses the caller's tag at info priority.
    if ((Log.isLoggable("SpeechSDK", Log.VERBOSE)) || (verboseEnabled))
    {
      logInternal(tag, message, null);
      return Log.i(truncateTag(tag), message);
    }
    // -1 means nothing was logged; otherwise the logcat return value is passed back.
    return -1;
  }

  public static int debug(String tag, String message)
  {
    if ((Log.isLoggable("SpeechSDK", Log.DEBUG)) || (debugEnabled))
    {
      logInternal(tag, message, null);
      return Log.i(truncateTag(tag), message);
    }
    return -1;
  }

  public static int info(String tag, String message)
  {
    if ((Log.isLoggable("SpeechSDK", Log.INFO)) || (infoEnabled))
    {
      logInternal(tag, message, null);
      return Log.i(truncateTag(tag), message);
    }
    return -1;
  }

  public static int warn(String tag, String message)
  {
    if ((Log.isLoggable("SpeechSDK", Log.WARN)) || (warnEnabled))
    {
      logInternal(tag, message, null);
      return Log.w(truncateTag(tag), message);
    }
    return -1;
  }

  public static int warnWithThrowable(String tag, String message, Throwable throwable)
  {
    if ((Log.isLoggable("SpeechSDK", Log.WARN)) || (warnEnabled))
    {
      logInternal(tag, message, throwable);
      return Log.w(truncateTag(tag), message, throwable);
    }
    return -1;
  }

  public static int error(String tag, String message)
  {
    if ((Log.isLoggable("SpeechSDK", Log.ERROR)) || (errorEnabled))
    {
      logInternal(tag, message, null);
      return Log.e(truncateTag(tag), message);
    }
    return -1;
  }

  public static int errorWithThrowable(String tag, String message, Throwable throwable)
  {
    if ((Log.isLoggable("SpeechSDK", Log.ERROR)) || (errorEnabled))
    {
      logInternal(tag, message, throwable);
      return Log.e(truncateTag(tag), message, throwable);
    }
    return -1;
  }

  public static int log(String tag, String message)
  {
    return debug(tag, message);
  }

  public static int debug(String tag, String format, Object... args)
  {
    // The message is formatted before the level check inside debug, so formatting cost is paid
    // even when debug output is off.
    return debug(tag, String.format(Locale.US, format, args));
  }

  public static int debug(String tag, String message, Throwable throwable)
  {
    if ((Log.isLoggable("SpeechSDK", Log.DEBUG)) || (debugEnabled))
    {
      logInternal(tag, message, throwable);
      return Log.i(truncateTag(tag), message, throwable);
    }
    return -1;
  }

  public static int warn(String tag, String message, Throwable throwable)
  {
    return warnWithThrowable(tag, message, throwable);
  }

  public static int error(String tag, String message, Throwable throwable, Object... args)
  {
    // With no args the message is used as written, so a message containing a percent sign is not
    // parsed as a format string.
    return errorWithThrowable(tag, args.length == 0 ? message : String.format(Locale.US, message, args), throwable);
  }

  public static String truncateTag(String tag)
  {
    // Tags are cut to the 23-character logcat limit; a 30-character tag keeps only its first 23
    // characters.
    if (tag.length() > 23)
      return tag.substring(0, 23);
    return tag;
  }

  public static synchronized DebugLogger getInstance()
  {
    // The method is synchronized, so concurrent first calls still create only one instance.
    if (instance == null)
      instance = new DebugLogger();
    return instance;
  }

  private static void logInternal(String tag, String message, Throwable throwable)
  {
    if (skipLogging)
      return;
    StringBuilder builder = new StringBuilder();
    builder.append(android.os.Process.myPid());
    builder.append(" ");
    builder.append(android.os.Process.myTid());
    builder.append(" ");
    // An empty or null message leaves just the pid, tid and trailing spaces as the text.
    if (!TextUtils.isEmpty(message))
      builder.append(message);
    getInstance().writeLog(tag, builder.toString(), throwable);
  }

  private synchronized void writeLog(String tag, String message, Throwable throwable)
  {
    // The file is opened lazily on the first write, or on the next write after an error has
    // dropped the writer.
    if ((this.writer == null) && (!openLogFile()))
      return;
    try
    {
      // switch to a new file when the date has changed
      if (!currentDate().equals(this.currentFileDate))
      {
        // The old writer is flushed and closed before openLogFile replaces it, so the previous
        // day's buffered lines reach that day's file.
        this.writer.flush();
        this.writer.close();
        if (!openLogFile())
          return;
      }
      StringBuilder line = buildLine(tag, message, throwable);
      this.writer.write(line.toString());
      this.writer.newLine();
      this.writer.flush();
    }
    catch (IOException e)
    {
      // drop the broken writer so the next call opens the file again
      try
      {
        this.writer.close();
      }
      catch (IOException ignored)
      {
      }
      this.writer = null;
    }
  }

  private boolean openLogFile()
  {
    if (logDirectory == null)
      return false;
    File directory = new File(logDirectory);
    // The directory tree is created when missing; if creation fails, no file is opened.
    if ((!directory.exists()) && (!directory.mkdirs()))
      return false;
    // The date is recorded on open so that writeLog can compare it on each call and move to a new
    // file once the day changes.
    this.currentFileDate = currentDate();
    File file = new File(logDirectory, logFileName(this.currentFileDate));
    this.writer = null;
    try
    {
      // Append mode keeps lines from earlier runs on the same day in the same file.
      this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
      return true;
    }
    catch (FileNotFoundException ignored)
    {
      return false;
    }
  }

  private StringBuilder buildLine(String tag, String message, Throwable throwable)
  {
    StringBuilder builder = new StringBuilder(512);
    builder.append(timestamp());
    builder.append(" ");
    builder.append(tag);
    builder.append("\t");
    // The stack trace goes on its own tab-indented line only when a message comes before it.
    if (!TextUtils.isEmpty(message))
    {
      builder.append(message);
      if (throwable != null)
        builder.append("\n\t");
    }
    // getStackTraceString returns an empty string for null, so a line without a throwable ends
    // after the message.
    return builder.append(Log.getStackTraceString(throwable));
  }

  private String timestamp()
  {
    this.calendar.setTimeInMillis(System.currentTimeMillis());
    return this.timeFormat.format(this.calendar.getTime());
  }

  private String logFileName(String date)
  {
    // currentDate always returns yyMMdd digits here, so the plain debug_log.txt name is reached
    // only for an empty or null date.
    if (!TextUtils.isEmpty(date))
      return "debug_log_" + date + ".txt";
    return "debug_log.txt";
  }

  private String currentDate()
  {
    return new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
  }

  /**
   * Declaration order sets severity for isLevelEnabled, with V the lowest and A the highest.
   */
  static enum LogLevel
  {
    V,
    D,
    I,
    W,
    E,
    A
  }
}
