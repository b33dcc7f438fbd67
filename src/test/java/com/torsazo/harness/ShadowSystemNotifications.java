package com.torsazo.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system's notification service, as Android plays it: a notification that any app posts or
 * cancels (the app's own through NotificationManager, another app's through post) is handed to
 * the notification listener that the user gave access (listen), on the main thread, as a
 * StatusBarNotification among its active ones; Robolectric only keeps the app's own. The app's
 * posts and cancels are also kept for the start command to print (told).
 */
@Implements(NotificationManager.class)
public class ShadowSystemNotifications extends ShadowNotificationManager {
    private static NotificationListenerService listener;
    private static final List<String> told = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification);
        told.add("notification: " + title(notification));
        post(RuntimeEnvironment.getApplication().getPackageName(), Process.myUid(), tag, id, notification);
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
        Notification notification = getNotification(tag, id);
        super.cancel(tag, id);
        if (notification != null) {
            told.add("notification cancelled: " + title(notification));
        }
        NotificationListenerService to = listener;
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (to != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (StatusBarNotification active : to.getActiveNotifications()) {
                    if (active.getPackageName().equals(pkg) && active.getId() == id
                            && java.util.Objects.equals(active.getTag(), tag)) {
                        to.cancelNotification(active.getKey()); // it leaves the listener's active ones, which hears it
                    }
                }
            });
        }
    }

    /** "title: text" of a notification. */
    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * The app pkg (of uid) posts notification (tag, id): the listener gets it, in place of one
     * with its key. Returns its key (null with no listener).
     */
    static String post(String pkg, int uid, String tag, int id, Notification notification) {
        NotificationListenerService to = listener;
        if (to == null) {
            return null;
        }
        StatusBarNotification posted = new StatusBarNotification(pkg, pkg, id, tag, uid, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        new Handler(Looper.getMainLooper()).post(() -> {
            Shadow.<Listener>extract(to).replace(posted.getKey()); // an update replaces the one posted before
            shadowOf(to).addActiveNotification(posted);
            to.onNotificationPosted(posted);
        });
        return posted.getKey();
    }

    /** The user gave listener notification access: the system hands it every notification from now on. */
    static void listen(NotificationListenerService bound) {
        listener = bound;
    }

    static NotificationListenerService listener() {
        return listener;
    }

    /** The app's posts and cancels since the last call. */
    static List<String> told() {
        List<String> since = new ArrayList<>(told);
        told.removeAll(since);
        return since;
    }

    /** A new process: no listener is bound yet. */
    static void newProcess() {
        listener = null;
        told.clear();
    }

    /**
     * The system's side of a listener's own cancel (cancelNotification(key): the watch dismissed
     * or opened it): the notification goes, and the listener hears it (onNotificationRemoved) on
     * the main thread, as of any other cancel.
     */
    @Implements(NotificationListenerService.class)
    public static class Listener extends ShadowNotificationListenerService {
        @RealObject
        private NotificationListenerService service;

        @Implementation
        @Override
        protected void cancelNotification(String key) {
            for (StatusBarNotification active : service.getActiveNotifications()) {
                if (active.getKey().equals(key)) {
                    super.cancelNotification(key);
                    new Handler(Looper.getMainLooper()).post(() -> service.onNotificationRemoved(active));
                }
            }
        }

        /** An update in place of the one with this key: it is no removal. */
        void replace(String key) {
            super.cancelNotification(key);
        }
    }
}
