/*
 * Static helpers that read and modify notification extras and flags, plus version-dependent access
 * to a status bar notification's key and user. The Impl is picked once when the class loads. On
 * API 21 and later it reads the key and user from the notification, and on older releases both
 * calls return null. The wearable helpers read, create or remove the "android.wearable.EXTENSIONS"
 * bundle in the notification's extras, changing the notification in place.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {
    interface Impl {
        String getNotificationKey(StatusBarNotification notification);

        UserHandle getUser(StatusBarNotification notification);
    }

    /**
     * Chosen only on API 21 and later, where getKey and getUser exist, so the NewApi lint check is
     * suppressed.
     */
    @SuppressLint("NewApi")
    static class ImplApi21 implements Impl {
        private ImplApi21() {}

        @Override
        public String getNotificationKey(StatusBarNotification notification) {
            return notification.getKey();
        }

        @Override
        public UserHandle getUser(StatusBarNotification notification) {
            return notification.getUser();
        }
    }

    static class ImplBase implements Impl {
        private ImplBase() {}

        @Override
        public String getNotificationKey(StatusBarNotification notification) {
            return null;
        }

        @Override
        public UserHandle getUser(StatusBarNotification notification) {
            return null;
        }
    }

    private static Impl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IMPL = new ImplApi21();
        } else {
            IMPL = new ImplBase();
        }
    }

    public static void clearWearableExtensions(Notification n) {
        // Removes the whole extensions bundle, including any background stored by
        // setNotificationWearableBackground.
        NotificationCompat.getExtras(n).remove("android.wearable.EXTENSIONS");
    }

    public static boolean getMatchesRemoteInterruptionFilter(Notification n) {
        // Returns false when the flag is absent.
        return NotificationCompat.getExtras(n)
                .getBoolean("com.google.android.wearable.stream.REMOTE_MATCHES_INTERRUPTION_FILTER", false);
    }

    public static CharSequence getNotificationBigText(Notification n) {
        Bundle extras = NotificationCompat.getExtras(n);
        return extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT);
    }

    /**
     * Falls back to EXTRA_TEXT only when EXTRA_BIG_TEXT is missing; either may be null.
     */
    public static CharSequence getNotificationContentTextPreferBig(Notification n) {
        CharSequence bigText = getNotificationBigText(n);
        if (bigText != null) {
            return bigText;
        }
        Bundle extras = NotificationCompat.getExtras(n);
        return extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
    }

    public static String getNotificationKey(StatusBarNotification sbn) {
        return IMPL.getNotificationKey(sbn);
    }

    public static UserHandle getUser(StatusBarNotification sbn) {
        return IMPL.getUser(sbn);
    }

    public static boolean isInterruptive(Notification notification) {
        // True when the defaults request sound or vibration, or when an explicit sound or
        // vibration pattern is set. Defaults equal to DEFAULT_VIBRATE alone give true, while
        // defaults 0 with no sound or pattern give false.
        return (notification.defaults & Notification.DEFAULT_SOUND) != 0 ||
                (notification.defaults & Notification.DEFAULT_VIBRATE) != 0 ||
                notification.sound != null || notification.vibrate != null;
    }

    public static boolean isOngoing(Notification notification) {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    public static void setNotificationWearableBackground(Notification n, Bitmap background) {
        Bundle extras = NotificationCompat.getExtras(n);
        Bundle wearableBundle = extras.getBundle("android.wearable.EXTENSIONS");
        // When the extensions bundle is missing, it is created and attached first, so the
        // background is written into the notification's extras.
        if (wearableBundle == null) {
            wearableBundle = new Bundle();
            extras.putBundle("android.wearable.EXTENSIONS", wearableBundle);
        }
        wearableBundle.putParcelable("background", background);
    }
}
