package com.torsazo.wear.util;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Notification fields that older releases keep in the extras rather than in the Notification.
 */
public class LegacyNotificationUtil {

    public static String getGroup(Notification n) {
        return NotificationCompat.getGroup(n);
    }

    public static String getSortKey(Notification n) {
        return NotificationCompat.getSortKey(n);
    }

    public static boolean isGroupSummary(Notification n) {
        return NotificationCompat.isGroupSummary(n);
    }

    /**
     * Gmail's reply action reads the typed text as plain extras of the fill-in intent, beside the
     * RemoteInput results.
     */
    public static void addRemoteInputResultsToIntentForGmail(Intent intent, Bundle results) {
        for (String key : results.keySet()) {
            intent.putExtra(key, results.getCharSequence(key));
        }
    }
}
