package com.torsazo.ticwear.apps.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.CalendarContract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.WatchTestBase;
import com.torsazo.harness.MediaStoreRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calendar: the coming events of the phone's calendar reach a newer watch as one message; an
 * event already over is left out; a second request within the stale time starts no sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest extends WatchTestBase {

    private static Map<String, Object> event(long id, String title, long start, long end) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("title", title);
        row.put("dtstart", start);
        row.put("dtend", end);
        row.put("hasAlarm", 0L);
        return row;
    }

    /** The phone's calendar and a newer watch are there when the watch connects (which asks for a sync). */
    @Override
    public void connectWatch() throws Exception {
        host.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("wear_version_number", 410000L).commit();
        Robolectric.setupContentProvider(MediaStoreRows.class, CalendarContract.AUTHORITY);
        long now = System.currentTimeMillis();
        MediaStoreRows.add(CalendarContract.Events.CONTENT_URI, event(1, "Standup", now + 3600000, now + 5400000));
        MediaStoreRows.add(CalendarContract.Events.CONTENT_URI, event(2, "Yesterday", now - 90000000, now - 86400000));
        super.connectWatch();
    }

    @Test
    public void comingEventsReachTheWatchAndAFreshSyncIsNotRepeated() throws Exception {
        CalendarSyncIntentService.requestSyncIfStale(app);
        runStarted(CalendarSyncIntentService.class);
        idleUntil(() -> watch.messages.stream()
                .anyMatch(m -> m.getKey().equals("/calendar/calendar_sync_event_all")));
        byte[] sent = watch.messages.stream()
                .filter(m -> m.getKey().equals("/calendar/calendar_sync_event_all")).findFirst().get().getValue();
        JSONArray events = JSON.parseArray(
                JSON.parseObject(new String(sent, StandardCharsets.UTF_8)).getString("events"));
        assertEquals(1, events.size());
        assertEquals("Standup", ((JSONObject) events.get(0)).getString("title"));

        // the starts so far are passed over: the connection's request, when its sync ran before the
        // phone counted itself connected, left the sync stale, so that both requests started one
        while (nextStarted(CalendarSyncIntentService.class) != null) {
        }
        CalendarSyncIntentService.requestSyncIfStale(app);
        assertEquals(null, nextStarted(CalendarSyncIntentService.class));
    }
}
