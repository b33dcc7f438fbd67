package speech.sdk;

/**
 * Debug switches that point the speech client at the development or the test server.
 */
public class DebugFlags {
    public static volatile boolean devServer = false;
    public static volatile boolean testServer = false;
    public static volatile boolean debugMode = false;
    public static volatile boolean hotWordDebug = false;
    public static volatile boolean offlineDebug = false;
    public static volatile boolean onlineDebug = false;
    public static volatile boolean silenceDebug = false;
    public static volatile boolean testEnabled = false;
    public static volatile boolean useTts = false;
    public static volatile boolean saveOffline = false;
    public static volatile boolean saveOnline = false;
    public static volatile boolean useDialog = false;
    public static volatile boolean backupServer = false;
    /** The log level the debug screen picks, 1 to 5. */
    public static volatile int logLevel = 1;
}
