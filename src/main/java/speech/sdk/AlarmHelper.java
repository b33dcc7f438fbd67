/*
 * Schedules and cancels wakeup alarms on the elapsed-realtime clock. Each alarm delivers a
 * broadcast with the given action to AlarmBroadcastReceiver. Scheduling and cancelling both
 * rebuild the PendingIntent from the action string alone, so a cancel matches an earlier alarm
 * only when the same action is passed.
 */
package speech.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsazo.android.util.AlarmBroadcastReceiver;

@TargetApi(18)
public final class AlarmHelper {
    public static void scheduleWindowedAlarm(Context context, long realtimeWindowStart, long window, String action) {
        Logger.info("AlarmHelper", "scheduleWindowedAlarm, action=%s, realtimeWindowStart=%d, window=%d", action, realtimeWindowStart, window);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent buildPendingIntent = buildPendingIntent(context, action);
        // Before KitKat there is no windowed alarm, so it is set for the end of the window; for
        // example, start 5000 with window 2000 is set for 7000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtimeWindowStart + window, buildPendingIntent);
        } else {
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtimeWindowStart, window, buildPendingIntent);
        }
    }

    public static void cancelAlarm(Context context, String action) {
        Logger.info("AlarmHelper", "cancel alarm, action=%s", action);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(buildPendingIntent(context, action));
    }

    private static PendingIntent buildPendingIntent(Context context, String action) {
        // The request code is always 0 and the receiver class is fixed, so the action is what
        // tells one alarm's PendingIntent from another's.
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setClass(context, AlarmBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
