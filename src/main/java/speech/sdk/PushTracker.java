/*
 * Records the time ranges during which the device is online, Bluetooth is connected and the long
 * connection is up. Each is stored as a JSON array of start/end objects in the "push_tracker"
 * preferences. Each connect/disconnect pair uses an in-memory flag and start time, and the
 * disconnect appends the closed range. A daily alarm broadcast makes the receiver send the three
 * arrays as "mms_status_push" through MmsTracker and clear them. onPushMessage sends a separate
 * event for each message, and init must run before any other method.
 */
package speech.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.torsazo.android.track.MmsTracker;
import com.torsazo.log.Properties;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTracker extends BroadcastReceiver {

    private Context context;
    private SharedPreferences prefs;
    /**
     * The flags and start times live only in memory, so an interval still open when the process
     * ends is never written.
     */
    private boolean deviceOnline;
    private boolean btConnected;
    private boolean longConnConnected;
    private long deviceOnlineStart;
    private long btConnectStart;
    private long longConnStart;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action that the alarm sends is handled.
        if ("com.torsazo.android.push.LOG_ACTION".equals(intent.getAction())) {
            uploadAndReset();
        }
    }

    /**
     * Sends all three arrays together, then empties them. The start times reset to now, so any
     * interval still open is recorded from the upload moment onward.
     */
    private void uploadAndReset() {
        Properties properties = new Properties();
        properties.put("device_online_time", readJsonArray("device_online_time"));
        properties.put("bt_connect_time", readJsonArray("bt_connect_time"));
        properties.put("long_conn_connect_time", readJsonArray("long_conn_connect_time"));
        MmsTracker.getInstance().track("mms_status_push", properties);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_online_time", "[]");
        // This reset also happens while disconnected, and that is harmless because the next
        // connect sets its own start.
        deviceOnlineStart = System.currentTimeMillis();
        editor.putString("bt_connect_time", "[]");
        btConnectStart = System.currentTimeMillis();
        editor.putString("long_conn_connect_time", "[]");
        longConnStart = System.currentTimeMillis();
        editor.apply();
    }

    private JSONArray readJsonArray(String key) {
        // A missing key reads as "[]", giving an empty array. Text that fails to parse is logged
        // and yields null.
        String str = prefs.getString(key, "[]");
        try {
            return new JSONArray(str);
        } catch (JSONException e) {
            TrackLogger.info("PushTracker", "readJsonFromPref failed");
        }
        return null;
    }

    private void writeJsonArray(String key, JSONArray array) {
        // Writes the whole array back as compact JSON. apply updates memory at once and writes to
        // disk in the background.
        String str = array.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, str);
        editor.apply();
    }

    public void init(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("push_tracker", Context.MODE_PRIVATE);
        // Unlike the cloud-sync tracker, no upload runs here, so data waits for the next alarm.
        this.context.registerReceiver(this, new IntentFilter("com.torsazo.android.push.LOG_ACTION"));
        scheduleAlarm();
    }

    // Fires the log broadcast once a day, starting at the next midnight.
    private void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.torsazo.android.push.LOG_ACTION");
        intent.setPackage(context.getPackageName());
        // The distinct action keeps this PendingIntent apart from others that also use request
        // code 0. FLAG_UPDATE_CURRENT reuses it on repeated init.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The lenient Calendar turns hour 24 into 00:00 of the next day.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                TimeUnit.DAYS.toMillis(1), alarmIntent);
    }

    public void release() {
        // Undoes init's registration and alarm, so it must run only after init.
        context.unregisterReceiver(this);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Double-checked locking, with volatile publishing the built instance safely.
     */
    private static volatile PushTracker instance;

    private PushTracker() {
    }

    public static PushTracker getInstance() {
        if (instance == null) {
            synchronized (PushTracker.class) {
                if (instance == null) {
                    instance = new PushTracker();
                }
            }
        }
        return instance;
    }

    /**
     * A null message is ignored. Each message is sent at once and never stored, stamped with the
     * receipt time on this device.
     */
    public void onPushMessage(PushProto.PushMessage message) {
        if (message == null) {
            return;
        }
        Properties properties = new Properties();
        properties.put("push_msg_id", message.messageId);
        properties.put("is_forward", message.isForward);
        properties.put("received_time_millis", System.currentTimeMillis());
        MmsTracker.getInstance().track("mms_event_push", properties);
    }

    public void onOnline() {
        // A repeated online event keeps the original start time instead of restarting the range.
        if (deviceOnline) {
            TrackLogger.info("PushTracker", "onOnline, do nothing, lastOnline: true");
            return;
        }
        TrackLogger.info("PushTracker", "onOnline");
        deviceOnlineStart = System.currentTimeMillis();
        deviceOnline = true;
    }

    public void onOffline() {
        if (!deviceOnline) {
            TrackLogger.info("PushTracker", "onOffline, do nothing, lastOnline: false");
            return;
        }
        TrackLogger.info("PushTracker", "onOffline");
        // The closed range runs from the stored start to now. For example, online at 1000 and
        // offline at 4000 appends {1000, 4000}.
        addTimeRange("device_online_time", deviceOnlineStart, System.currentTimeMillis());
        deviceOnlineStart = System.currentTimeMillis();
        deviceOnline = false;
    }

    private void addTimeRange(String key, long startTimeMillis, long endTimeMillis) {
        // Wall-clock time can move backward, for example after a clock change. A range such as
        // start 5000 and end 3000 is logged and dropped.
        if (endTimeMillis < startTimeMillis) {
            TrackLogger.d("PushTracker", "addItem, invalid time range, startTimeMillis:" +
                    startTimeMillis +
                    " endTimeMillis:" + endTimeMillis);
            return;
        }
        // Each call re-reads and rewrites the full array, so the ranges keep their order of
        // arrival.
        JSONArray array = readJsonArray(key);
        JSONObject obj = new JSONObject();
        try {
            obj.put("start_time_millis", startTimeMillis);
            obj.put("end_time_millis", endTimeMillis);
            array.put(obj);
            writeJsonArray(key, array);
        } catch (JSONException e) {
            TrackLogger.e("PushTracker", "addItem failed");
        }
    }

    public void onBTConnect() {
        // Like onOnline, a repeated connect leaves btConnectStart untouched.
        if (btConnected) {
            TrackLogger.info("PushTracker", "onBTConnect, do nothing, lastBTConnected: true");
            return;
        }
        TrackLogger.info("PushTracker", "onBTConnect");
        btConnectStart = System.currentTimeMillis();
        btConnected = true;
    }

    public void onBTDisconnect() {
        if (!btConnected) {
            TrackLogger.info("PushTracker", "onBTDisconnect, do nothing, lastBTConnected: false");
            return;
        }
        TrackLogger.info("PushTracker", "onBTDisconnect");
        // Appends the Bluetooth range before clearing the flag, so a second disconnect finds it
        // false and records nothing.
        addTimeRange("bt_connect_time", btConnectStart, System.currentTimeMillis());
        btConnectStart = System.currentTimeMillis();
        btConnected = false;
    }

    public void onLongConnConnect() {
        // A repeated connect keeps the earlier longConnStart.
        if (longConnConnected) {
            TrackLogger.info("PushTracker", "onLongConnConnect, do nothing, " +
                    "lastLongConnConnected: true");
            return;
        }
        TrackLogger.info("PushTracker", "onLongConnConnect");
        longConnStart = System.currentTimeMillis();
        longConnConnected = true;
    }

    public void onLongConnDisconnect() {
        if (!longConnConnected) {
            TrackLogger.info("PushTracker", "onLongConnDisconnect, do nothing, " +
                    "lastLongConnConnected: false");
            return;
        }
        TrackLogger.info("PushTracker", "onLongConnDisconnect");
        // Closes the long-connection range up to now, and the flag reset makes a duplicate
        // disconnect a no-op.
        addTimeRange("long_conn_connect_time", longConnStart, System.currentTimeMillis());
        longConnStart = System.currentTimeMillis();
        longConnConnected = false;
    }
}
