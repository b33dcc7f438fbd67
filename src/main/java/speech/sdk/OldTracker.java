/*
 * Deprecated singleton that sends named events with property maps straight to an Analytics
 * instance. init may run only once, and getInstance throws until it has. Each public method builds
 * a Properties map for a fixed or caller-given event name. Most of them route the map through
 * track, which drops the event when analytics or the properties map is null.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.Properties;

import java.util.Set;

@Deprecated
public class OldTracker {
    @SuppressLint("StaticFieldLeak")
    private static OldTracker instance;

    private final Analytics analytics;

    public static OldTracker init(@NonNull Analytics analytics) {
        // A second call to init throws, unlike CompanionTracker, which replaces its instance.
        if (instance != null) {
            throw new IllegalStateException("OldTracker is already initialized.");
        }
        instance = new OldTracker(analytics);
        return instance;
    }

    public static OldTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "OldTracker is not initialized, call init when application start.");
        }

        return instance;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    private OldTracker(Analytics analytics) {
        this.analytics = analytics;
    }

    public void trackConnect(String address) {
        // Connect and disconnect call analytics directly rather than through track, but they keep
        // the same null guard.
        if (analytics != null) {
            Properties properties = new Properties();
            properties.put("address", address);
            analytics.track("user_connect", properties);
        }
    }

    public void trackDisconnect(String address, boolean byUser) {
        if (analytics != null) {
            Properties properties = new Properties();
            properties.put("address", address);
            properties.put("disconnect_by_user", byUser);
            analytics.track("user_disconnect", properties);
        }
    }

    public void trackClick(@NonNull String action) {
        Logger.debug("OldTracker", "Event click %s", action);
        // Sent as the event click with a single action property.
        trackProperty("click", "action", action);
    }

    public void trackClickWithProperties(@NonNull String action, @Nullable Properties properties) {
        if (properties == null) {
            // With no extra properties this falls back to the plain click event.
            trackClick(action);
        } else {
            // Rejects a caller map that already holds an action key, which the action argument
            // would otherwise overwrite. The caller's own map is then modified and sent.
            checkPreservedName("action", properties);
            Logger.debug("OldTracker", "Event click %s with properties", action);
            properties.put("action", action);
            track("click", properties);
        }
    }

    public void trackPageEvent(String page, String event) {
        Logger.debug("OldTracker", "On page event %s for %s", event, page);
        Properties properties = new Properties();
        properties.put("page_name", page);
        // The event name comes from the caller; page_name and a millisecond timestamp are added to
        // it.
        properties.put("timestamp", System.currentTimeMillis());
        track(event, properties);
    }

    public void trackInstalledApps(String packageNames) {
        Properties properties = new Properties();
        properties.put("installed_apps", packageNames);
        track("installed_app_info", properties);
    }

    public void trackPaymentSwitch(String paymentName, boolean isOpened) {
        Properties properties = new Properties();
        properties.put("payment_type", paymentName);
        // The status is sent as the string 1 or 0, not as a boolean.
        properties.put("payment_status", isOpened ? "1" : "0");
        track("payment_switch_status", properties);
    }

    /**
     * Central null guard for every event except connect and disconnect.
     */
    private void track(String eventId, Properties properties) {
        if (analytics != null && properties != null) {
            analytics.track(eventId, properties);
        }
    }

    private void trackProperty(String eventId, String key, String value) {
        Properties properties = new Properties();
        properties.put(key, value);
        track(eventId, properties);
    }

    private void checkPreservedName(@NonNull String preservedName, @NonNull Properties properties) {
        // Throws a RuntimeException on the first matching key; an empty map passes.
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            if (preservedName.equals(key)) {
                throw new RuntimeException(
                        "properties from out size should not use the preserved name of '"
                                + preservedName
                                + "'");
            }
        }
    }
}
