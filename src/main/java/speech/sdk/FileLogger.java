/*
 * Builds the log file path once, then on each write opens the file for appending, writes one
 * timestamped line plus an optional stack trace, and closes it again, so no handle stays open
 * between calls. Write is synchronized, so lines written through one logger never interleave.
 */
package speech.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to the file dir/name_id.log. A write that fails is dropped.
 */
public class FileLogger {
    private final File file;
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(String dir, String name, String id) {
        file = new File(dir, name + "_" + id + ".log");
    }

    public synchronized void write(String tag, String msg, Throwable tr) {
        File dir = file.getParentFile();
        // If the directory is missing and cannot be made, the line is dropped instead of letting
        // FileWriter throw.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Append mode keeps earlier lines.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(timeFormat.format(new Date()) + " " + tag + "\t" + msg + "\n");
            if (tr != null) {
                writer.write(Log.getStackTraceString(tr) + "\n");
            }
        } catch (IOException ignored) {
        }
    }
}
