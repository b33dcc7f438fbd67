/*
 * Each tag call makes a new instance that only remembers the tag and forwards each method to the
 * matching static Logger method. The debug gate and the formatting rules are therefore Logger's.
 */
package speech.sdk;

/**
 * A logger bound to one tag: Logger4.tag("music.ui").d("Selected %d musics", count).
 */
public class Logger4 {
    private final String tag;

    private Logger4(String tag) {
        this.tag = tag;
    }

    public static Logger4 tag(String tag) {
        return new Logger4(tag);
    }

    public void v(String format, Object... args) {
        Logger.verbose(tag, format, args);
    }

    public void d(String format, Object... args) {
        Logger.debug(tag, format, args);
    }

    public void debug(String format, Object... args) {
        Logger.debug(tag, format, args);
    }

    public void i(String format, Object... args) {
        Logger.info(tag, format, args);
    }

    public void w(String format, Object... args) {
        Logger.warn(tag, format, args);
    }

    public void e(String format, Object... args) {
        Logger.error(tag, format, args);
    }

    /**
     * The Throwable comes first here and is passed to Logger.error's Throwable overload, so its
     * stack trace follows the message.
     */
    public void e(Throwable tr, String format, Object... args) {
        Logger.error(tag, format, tr, args);
    }
}
