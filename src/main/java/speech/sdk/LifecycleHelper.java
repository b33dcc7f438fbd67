package speech.sdk;

/**
 * Per-screen state of the home screen: reset when a home screen is created and when it is
 * destroyed, so each home screen starts clean.
 */
public class LifecycleHelper {
    public static void reset() {
        HomeRefresher.reset();
    }
}
