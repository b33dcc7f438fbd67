package speech.sdk;

import com.torsazo.wear.analytics.TicAnalytics;

/** The analytics that the account pages report to, set by the app at start. */
public class AccountHelper {
    private static TicAnalytics analytics;

    public static void init(TicAnalytics tracker) {
        analytics = tracker;
    }

    public static TicAnalytics getAnalytics() {
        return analytics;
    }
}
