/*
 * Runs a daily time sync with a connected peer. On connect it pushes the time at once and
 * schedules a repeating broadcast of the sync action, which first fires one interval later. On
 * disconnect it cancels that alarm.
 */
package com.torsazo.stream;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TimeSyncManager {

    private static final long INTERVAL = AlarmManager.INTERVAL_DAY;
    private static final int TIME_SYNC_ALARM_ID = 10;

    private TimeSyncManager() {
    }

    public static void onPeerConnected(Context context) {
        StreamManagerReceiver.syncTimeToWear(context);
        setAlarm(context, INTERVAL);
    }

    public static void onPeerDisconnected(Context context) {
        cancelAlarm(context);
    }

    private static void setAlarm(Context context, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent alarmIntent = new Intent("com.torsazo.ticwear.action.SYNC_TIME");
            // RTC uses wall-clock time and does not wake the device. The first trigger is a day
            // away because onPeerConnected has just synced.
            alarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + interval,
                    interval, PendingIntent.getBroadcast(context, TIME_SYNC_ALARM_ID, alarmIntent, 0));
        }
    }

    private static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // This cancel matches the scheduled alarm only because the action and the request code
            // equal those used in setAlarm, so change them together.
            alarmManager.cancel(PendingIntent.getBroadcast(context, TIME_SYNC_ALARM_ID, new Intent("com.torsazo.ticwear.action.SYNC_TIME"), 0));
        }
    }
}
