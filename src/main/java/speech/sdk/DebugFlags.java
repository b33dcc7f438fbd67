package speech.sdk;

/**
 * Debug switches that point the speech client at the development or the test server.
 */
public class DebugFlags {
    public static volatile boolean devServer = false;
    public static volatile boolean testServer = false;
}
