/*
 * Relays every lifecycle and notification callback of the system's listener to the NService object
 * fetched in onCreate. onCreate must run first, because each later callback uses that reference.
 * Bind and unbind still return the superclass result, so binding behaves as the base listener
 * does. onDestroy informs the delegate before the superclass tears down.
 */
package com.torsazo.stream;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The notification listener that the system binds (BIND_NOTIFICATION_LISTENER_SERVICE); it hands
 * each of its callbacks to NService, which does the work.
 */
public class NCService extends NotificationListenerService {

    /**
     * Assigned in onCreate and read by every other callback; it is null before onCreate.
     */
    private NService mCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        mCallbacks = NService.getsInstance(this);
        mCallbacks.onCreate(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mCallbacks.onBind(intent);
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mCallbacks.onUnbind(intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        mCallbacks.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        mCallbacks.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        mCallbacks.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        mCallbacks.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        mCallbacks.onNotificationRemoved(sbn);
    }
}
