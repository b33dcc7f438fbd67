/*
 * Keeps per-period cloud sync usage in the "cloud_sync_tracker" preferences: connected time, and
 * the count and bytes of messages sent and received. When the recorded day has passed, it reports
 * these figures through MmsTracker as "mms_status_cloud_sync" and then resets them. init must run
 * first, because it sets context and prefs, registers this receiver for the log action, schedules
 * the daily alarm that broadcasts it and tries one upload. onConnected and onDisconnected switch
 * the in-memory connected flag and fold elapsed time into use_time_millis, while the message
 * callbacks bump counters.
 */
package speech.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.torsazo.android.track.MmsTracker;
import com.torsazo.log.Properties;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CloudSyncTracker extends BroadcastReceiver {

    /**
     * Holds only the date, so comparing two formatted strings tests whether two instants fall on
     * the same calendar day in the default time zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Context context;
    private SharedPreferences prefs;
    /**
     * Held only in memory, so it starts false in a new process even when the stored "use_cs" is
     * true.
     */
    private boolean connected;
    /**
     * Kept so release can cancel the same PendingIntent that scheduleDailyAlarm set.
     */
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is registered for this action only, and the check ignores any other intent.
        if ("com.torsazo.android.node.cloud.LOG_ACTION".equals(intent.getAction())) {
            uploadStatus();
        }
    }

    private void uploadStatus() {
        // If no connection was recorded for the period ("use_cs" false), nothing is reported.
        boolean useCloudSync = prefs.getBoolean("use_cs", false);
        // Only report once the recorded day is over.
        boolean validLog = useCloudSync && !dateFormat.format(new Date()).equals(
                dateFormat.format(new Date(prefs.getLong("date", 0))));
        // For example, a date stored at 23:00 the day before and a check at 00:05 give different
        // day strings, so the report goes out.
        if (!validLog) {
            return;
        }
        Properties properties = new Properties();
        // The reported date is the start of the period being closed, not the current day.
        properties.put("date", dateFormat.format(new Date(prefs.getLong("date", 0))));
        if (connected) {
            // Adds the still-open session first, because apply updates the in-memory preferences
            // at once and the read below already sees the new total.
            accumulateUseTime();
        }
        properties.put("use_time_millis", prefs.getLong("use_time_millis", 0));
        properties.put("use_cs", prefs.getBoolean("use_cs", false));
        properties.put("send_msg_count", prefs.getLong("send_msg_count", 0));
        properties.put("send_msg_bytes", prefs.getLong("send_msg_bytes", 0));
        properties.put("receive_msg_count", prefs.getLong("receive_msg_count", 0));
        properties.put("receive_msg_bytes", prefs.getLong("receive_msg_bytes", 0));
        MmsTracker.getInstance().track("mms_status_cloud_sync", properties);
        SharedPreferences.Editor editor = prefs.edit();
        // Restarts the session clock at the moment of the report, so the time just counted is not
        // added again to the next period.
        editor.putLong("connected_time_millis", SystemClock.elapsedRealtime());
        editor.putLong("use_time_millis", 0);
        editor.putLong("send_msg_count", 0);
        editor.putLong("send_msg_bytes", 0);
        editor.putLong("receive_msg_count", 0);
        editor.putLong("receive_msg_bytes", 0);
        // Carries the live state over: a period that begins while connected counts as using cloud
        // sync at once, and otherwise it waits for onConnected.
        editor.putBoolean("use_cs", connected);
        editor.putLong("date", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Delta uses elapsedRealtime. A missing "connected_time_millis" defaults to now, which gives a
     * delta of 0 and no write. For example, a total of 5000 with a connection at 10000 and now at
     * 13000 stores 8000. A delta of zero or less is skipped.
     */
    private void accumulateUseTime() {
        SharedPreferences.Editor editor = prefs.edit();
        long useTimeMillis = prefs.getLong("use_time_millis", 0);
        long curTimeMillis = SystemClock.elapsedRealtime();
        long connectedTimeMillis = prefs.getLong("connected_time_millis", curTimeMillis);
        long deltaTimeMillis = curTimeMillis - connectedTimeMillis;
        if (deltaTimeMillis > 0) {
            editor.putLong("use_time_millis", useTimeMillis + deltaTimeMillis);
            editor.apply();
        }
    }

    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the lock.
     */
    private static volatile CloudSyncTracker instance;

    private CloudSyncTracker() {
    }

    public static CloudSyncTracker getInstance() {
        if (instance == null) {
            synchronized (CloudSyncTracker.class) {
                if (instance == null) {
                    instance = new CloudSyncTracker();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cloud_sync_tracker", Context.MODE_PRIVATE);
        // Listens for the same action that the alarm broadcasts.
        this.context.registerReceiver(this, new IntentFilter("com.torsazo.android.node.cloud.LOG_ACTION"));
        scheduleDailyAlarm();
        // The immediate call reports a day that ended while no alarm was delivered to this
        // process.
        uploadStatus();
    }

    // Fires the log broadcast once a day, starting at the next midnight.
    private void scheduleDailyAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.torsazo.android.node.cloud.LOG_ACTION");
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the matching PendingIntent on each call,
        // so setting the alarm again replaces the earlier one.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day. For
        // example, 15:30 on one day becomes midnight that night. Inexact delivery may drift, but
        // uploadStatus's day check decides whether anything is sent.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                TimeUnit.DAYS.toMillis(1), alarmIntent);
    }

    public void release() {
        context.unregisterReceiver(this);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * A repeated call is logged, but the session clock below still restarts.
     */
    public void onConnected() {
        if (connected) {
            TrackLogger.d("CloudSyncTracker",
                    "onConnected, bad state, received onConnected event when isConnected: true");
        } else {
            connected = true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Only the first connection of a period sets its start date, and later connections keep
        // it.
        if (!prefs.getBoolean("use_cs", false)) {
            editor.putLong("date", System.currentTimeMillis());
        }
        editor.putLong("connected_time_millis", SystemClock.elapsedRealtime());
        editor.putBoolean("use_cs", true);
        editor.apply();
    }

    public void onDisconnected() {
        if (connected) {
            connected = false;
            // Only a real disconnect adds time, and a repeated one is only logged.
            accumulateUseTime();
        } else {
            TrackLogger.d("CloudSyncTracker",
                    "onDisconnected, bad state, received onDisconnected event when isConnected: false");
        }
    }

    /**
     * The payload must be non-null. For example, sends of 10 and 30 bytes leave count 2 and bytes
     * 40 until the next report resets them.
     */
    public void onSendMessage(byte[] payload) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("send_msg_count", prefs.getLong("send_msg_count", 0) + 1);
        editor.putLong("send_msg_bytes", prefs.getLong("send_msg_bytes", 0) + payload.length);
        editor.apply();
    }

    public void onReceiveMessage(byte[] payload) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("receive_msg_count", prefs.getLong("receive_msg_count", 0) + 1);
        editor.putLong("receive_msg_bytes", prefs.getLong("receive_msg_bytes", 0) + payload.length);
        editor.apply();
    }
}
