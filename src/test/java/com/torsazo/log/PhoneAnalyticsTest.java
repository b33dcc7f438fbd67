/*
 * Checks that PhoneAnalytics uploads tracked events to the LogServer once twenty are queued, and
 * that each uploaded event carries the event name, product type, app key, a non-empty device id,
 * the wwid set beforehand, the phone environment dimension and the caller's properties.
 */
package com.torsazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torsazo.log.dispatch.BufferedDispatcherTest;
import com.torsazo.stubs.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speech.sdk.PhoneAnalytics;

@RunWith(RobolectricTestRunner.class)
public class PhoneAnalyticsTest {

    @Test
    public void trackedEventsGoUpAsAGzipBatchOnceTwentyAreQueued() throws Exception {
        LogServer.start();
        PhoneAnalytics analytics = PhoneAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Set before the first track call, because the assertions read the wwid from the first
        // event's other_id.
        analytics.updateWwid("wwid-7");
        for (int i = 0; i < 20; i++) {
            Properties properties = new Properties();
            properties.put("action", "batch_" + i);
            analytics.track("click", properties);
        }
        // Well before the 30 s timer: the count sent them.
        JSONObject event = BufferedDispatcherTest.received("batch_0\"", 1).get(0);
        assertEquals("click", event.getString("event"));
        assertEquals("Ticwear", event.getString("product_type"));
        assertEquals("com.torsazo.ticwear", event.getString("appkey"));
        // Only non-empty is checked, since the device id comes from the runtime environment.
        assertFalse(event.getString("device_id").isEmpty());
        assertEquals("wwid-7", event.getJSONObject("other_id").getString("wwid"));
        assertEquals("phone", event.getJSONObject("dimensions").getString("environment"));
        assertEquals("batch_0", event.getJSONObject("properties").getString("action"));
    }
}
