/*
 * Checks the /datetime/time_changed messages the app sends the watch, JSON with timeZone,
 * companionTime and is24Hour, using the connected watch and app from WatchTestBase. One comes on
 * connect, one after a time zone broadcast and one when the daily SYNC_TIME alarm is fired by
 * hand. The test changes the default TimeZone and restores it in the finally block, so other tests
 * keep the JVM's zone.
 */
package com.torsazo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.WatchTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Time sync: the watch gets the phone's time, zone and 24-hour flag when it connects, when the
 * zone or the time changes, and when the daily alarm set at connect fires.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncManagerTest extends WatchTestBase {

    /**
     * Read under the watch's lock and parsed each time; the list grows by one per sync, which the
     * test waits on.
     */
    private List<JSONObject> times() {
        synchronized (watch) {
            return watch.messages.stream().filter(m -> m.getKey().equals("/datetime/time_changed"))
                    .map(m -> JSON.parseObject(new String(m.getValue()))).collect(Collectors.toList());
        }
    }

    @Test
    public void theWatchGetsThePhonesTimeOnConnectOnChangesAndDaily() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            idleUntil(() -> times().size() == 1);
            JSONObject first = times().get(0);
            assertEquals(zone.getID(), first.getString("timeZone"));
            // The phone's time sent at connect must be within a minute of now.
            assertTrue(Math.abs(System.currentTimeMillis() - first.getLongValue("companionTime")) < 60000);

            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Changed before the broadcast, so the sync it triggers sends is24Hour true.
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
            host.broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            idleUntil(() -> times().size() == 2);
            assertEquals("Asia/Tokyo", times().get(1).getString("timeZone"));
            assertTrue(times().get(1).getBooleanValue("is24Hour"));

            // Set back to 12 before the alarm fires, so a false is24Hour in the third message
            // shows the setting was read again.
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Finds the alarm whose PendingIntent holds the SYNC_TIME action, skipping alarms that
            // have no operation.
            ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().stream()
                    .filter(a -> a.operation != null && "com.torsazo.ticwear.action.SYNC_TIME"
                            .equals(shadowOf(a.operation).getSavedIntent().getAction()))
                    .findFirst().get();
            assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
            // Sends the alarm's PendingIntent directly instead of moving the clock on a day;
            // settle lets the app handle it.
            daily.operation.send();
            host.settle();
            idleUntil(() -> times().size() == 3);
            assertFalse(times().get(2).getBooleanValue("is24Hour"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
