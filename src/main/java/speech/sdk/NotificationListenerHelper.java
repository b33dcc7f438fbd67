/*
 * Checks whether this app's package appears in the secure setting of enabled notification
 * listeners, and sends the user to the system listener settings screen. Before launching that
 * screen, openNotificationSettings registers a ContentObserver on the setting's URI. On the first
 * change the observer re-reads the state, unregisters itself and passes the result to the stored
 * callback; observerRegistered keeps it to one registration at a time. A static helper also builds
 * notifications, creating a channel first on Android O and later.
 */
package speech.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Field;

public class NotificationListenerHelper {
    private final Context context;
    private ListenerChangeCallback listener;
    private final String enabledListenersKey;
    private final Uri enabledListenersUri;
    private boolean observerRegistered;
    /**
     * Created with new Handler(), so the helper must be constructed on a thread that has a Looper,
     * and onChange runs on that thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            boolean state = isNotificationListenerEnabled();
            // Unregistering on the first change makes the report one-shot: a later settings change
            // is not reported until openNotificationSettings registers again.
            if (observerRegistered) {
                context.getContentResolver().unregisterContentObserver(observer);
                observerRegistered = false;
            }
            if (listener != null) {
                listener.onNotificationChanged(state);
            }
        }
    };

    public NotificationListenerHelper(Context context) {
        this.context = context;
        // The key is resolved once at construction and the URI derived from it, so both stay fixed
        // for the helper's lifetime.
        this.enabledListenersKey = readEnabledListenersKey();
        this.enabledListenersUri = Settings.Secure.getUriFor(enabledListenersKey);
    }

    public void openNotificationSettings(Activity activity, ListenerChangeCallback listener) {
        this.listener = listener;
        try {
            // With a null callback no observer is registered but the screen still opens. A repeat
            // call while registered only replaces the stored callback.
            if (listener != null && !observerRegistered) {
                context.getContentResolver().registerContentObserver(enabledListenersUri,
                        false, observer);
                observerRegistered = true;
            }
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (Logger2.isLoggable()) {
                Log.e("NotificationUtil", e.getMessage(), e);
            }
        }
    }

    /**
     * Reads Settings.Secure.ENABLED_NOTIFICATION_LISTENERS by reflection. Any exception, such as
     * the field being absent, falls back to the literal key string.
     */
    private String readEnabledListenersKey() {
        String key = null;
        try {
            Class<?> secureClass = Class.forName("android.provider.Settings$Secure");
            Field field = secureClass.getField("ENABLED_NOTIFICATION_LISTENERS");
            key = (String) field.get(null);
        } catch (Exception e) {
            key = "enabled_notification_listeners";
        }
        return key;
    }

    public boolean isNotificationListenerEnabled() {
        ContentResolver contentResolver = context.getContentResolver();
        String pkgName = context.getPackageName();
        if (enabledListenersKey != null && contentResolver != null && pkgName != null) {
            final String flat = Settings.Secure.getString(contentResolver, enabledListenersKey);
            Logger2.info("NotificationUtil", "isNotificationListenerEnabled packageNames " + flat);
            // The flat string is searched for the package name as a substring. An unset setting
            // reads as null and counts as not enabled.
            return flat != null && flat.contains(pkgName);
        }
        // If the key, the resolver or the package name is missing, the method reports enabled.
        return true;
    }

    /**
     * On API 26 and above it creates the channel with default importance through the app-wide
     * context before building. Below that the channel arguments are not used.
     */
    public static NotificationCompat.Builder createNotificationBuilder(String channelId, String channelName) {
        NotificationCompat.Builder notifyBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            notifyBuilder = new NotificationCompat.Builder(AppContext.get(), channelId);
        } else {
            notifyBuilder = new NotificationCompat.Builder(AppContext.get());
        }
        return notifyBuilder;
    }

    public interface ListenerChangeCallback {
        void onNotificationChanged(boolean hasPermission);
    }
}
