package speech.sdk;

/**
 * The logger of the watch main screen.
 */
public class LogUtils extends Logger {
}
