/*
 * Turns deletions of data items under "/notify/" into local cancel broadcasts, and offers helpers
 * that decide whether a notification matches a key or a package, id and tag. handleDataEvent
 * parses the deleted item's path in one of two shapes, a key form or a package, id and tag form.
 * It then sends the "cancel.notification.from.wear" action with the matching extras. A path
 * registered beforehand through ignoreDeleteEvent is swallowed once instead of broadcast.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.torsazo.watch.DataEventTargetReceiver;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import speech.sdk.AppContext;
import speech.sdk.DataEvent;
import speech.sdk.TransferLogger;

/**
 * Handle notification remove event
 */
public class NotificationDataEventReceiver implements DataEventTargetReceiver {
    private static final String TAG = "NotificationReceiver";
    private Set<String> ignorePaths = new HashSet<>();

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        String path = uri.getPath();
        return  path.startsWith("/notify/");
    }

    @Override
    public void handleDataEvent(DataEvent event) {
        Application app = AppContext.getApplication();
        TransferLogger.info(TAG, "Receive the dataEvent " + event.getDataItemContent().getUri() + " with type " +
                event.getEventType());
        try {
            // type 2: the data item was deleted
            if (event.getEventType() == 2) {
                String path = event.getDataItemContent().getUri().getPath();
                // Each registered path suppresses only one deletion. It is removed here, so a
                // later deletion of the same path is broadcast.
                if (ignorePaths.contains(path)) {
                    ignorePaths.remove(path);
                    return;
                }
                // The leading slash yields an empty first element, so "/notify/a/K" splits into
                // four parts with the encoded key last. "/notify/p/7/null" splits into five parts,
                // giving package p, id 7 and tag null. Paths of any other length are ignored.
                String items[] = path.split("/");
                if (items.length == 4) {
                    String key = URLDecoder.decode(items[3], "UTF-8");
                    Intent deleteIntent = new Intent("cancel.notification.from.wear");
                    deleteIntent.putExtra("key", key);

                    LocalBroadcastManager.getInstance(app).sendBroadcast(deleteIntent);
                } else if (items.length == 5) {
                    String pkg = items[2];
                    // A non-numeric id throws NumberFormatException, which the outer catch logs,
                    // so no broadcast is sent.
                    int id = Integer.valueOf(items[3]);
                    String tag = (("null").equals(items[4]) ? null : URLDecoder.decode(items[4], "UTF-8"));

                    String sender;
                    // These two package names are replaced with this application's own package
                    // name as the sender.
                    if ("com.torsazo.op.qq".equals(pkg) || "com.torsazo.op.sms".equals(pkg)) {
                        sender = AppContext.getApplication().getPackageName();
                    } else {
                        sender = pkg;
                    }
                    Intent deleteIntent = new Intent("cancel.notification.from.wear");
                    deleteIntent.putExtra("packageName", sender);
                    deleteIntent.putExtra("id", id);
                    deleteIntent.putExtra("tag", tag);
                    LocalBroadcastManager.getInstance(app).sendBroadcast(deleteIntent);
                }
            }
        } catch (Exception e) {
            TransferLogger.error(TAG, "Fail to delete notification", e);
        }
    }

    public void ignoreDeleteEvent(String path) {
        ignorePaths.add(path);
    }

    /**
     * Returns false below API 21 or for a null key, because the notification key is available only
     * from API 21.
     */
    @SuppressLint("NewApi")
    public static boolean isSameNotification(StatusBarNotification notify, String key) {
        if (key != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return key.equals(notify.getKey());
        }
        return false;
    }

    /**
     * A null key never matches, even when the stored key is also null.
     */
    public static boolean isSameNotification(NotificationData notification, String key) {
        if (key != null && key.equals(notification.getKey())) {
            return true;
        }
        return false;
    }

    /**
     * Package and id must match, and a null tag matches only a null stored tag.
     */
    public static boolean isSameNotification(String packageName, int id, String tag, NotificationData notification) {
        if (packageName.equals(notification.getPackageName()) && id == notification.getId()) {
            if (tag == null) {
                return notification.getTag() == null;
            } else {
                return tag.equals(notification.getTag());
            }
        }
        return false;
    }

    /**
     * Works like the NotificationData overload, but a null package returns false up front.
     */
    public static boolean isSameNotification(String packageName, int id, String tag, StatusBarNotification notification) {
        if (packageName == null) {
            return false;
        }
        if (packageName.equals(notification.getPackageName()) && id == notification.getId()) {
            if (tag == null) {
                return notification.getTag() == null;
            } else {
                return tag.equals(notification.getTag());
            }
        }
        return false;
    }
}
