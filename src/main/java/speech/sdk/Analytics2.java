package speech.sdk;

import com.torsazo.log.Properties;

/**
 * The payment screens' events, tracked through the phone's analytics with the account they
 * concern. trackEvent/logEvent and trackClick/logClick are the two forms the screens call.
 */
public class Analytics2 {
    private static Analytics2 instance;

    public static synchronized Analytics2 getInstance() {
        if (instance == null) {
            instance = new Analytics2();
        }
        return instance;
    }

    public void trackEvent(String accountId, String event, Properties properties) {
        Properties props = properties != null ? properties : new Properties();
        props.put("account_id", accountId);
        PhoneAnalytics.getInstance(AppContext.get()).track(event, props);
    }

    public void trackClick(String accountId, String action, Properties properties) {
        Properties props = properties != null ? properties : new Properties();
        props.put("action", action);
        trackEvent(accountId, "click", props);
    }

    public void logEvent(String accountId, String event, Properties properties) {
        trackEvent(accountId, event, properties);
    }

    public void logClick(String accountId, String action, Properties properties) {
        trackClick(accountId, action, properties);
    }
}
