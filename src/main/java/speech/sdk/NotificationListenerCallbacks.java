/*
 * Hooks that mirror a NotificationListenerService: binding, creation and destruction, posted and
 * removed notifications, and listener connection. An implementation receives these events from a
 * service that passes them on, and onCreate hands over the service instance itself.
 */
package speech.sdk;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public abstract class NotificationListenerCallbacks {

    public abstract void onBind(Intent intent);

    public abstract void onUnbind(Intent intent);

    public abstract void onCreate(NotificationListenerService service);

    public abstract void onDestroy();

    public abstract void onNotificationPosted(StatusBarNotification sbn);

    public abstract void onNotificationRemoved(StatusBarNotification sbn);

    public abstract void onListenerConnected();

    public abstract void onListenerDisconnected();
}
