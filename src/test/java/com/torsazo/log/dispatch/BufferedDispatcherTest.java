/*
 * Checks that a BufferedDispatcher keeps events queued while there is no network, and that a
 * second dispatcher built under the same name sends them on its timer after a restart, once each.
 * The static received helper polls LogServer.EVENTS and is also used by the other log tests.
 */
package com.torsazo.log.dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsazo.log.strategy.TorsazoDispatchStrategy;
import com.torsazo.log.util.Utils;
import com.torsazo.stubs.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BufferedDispatcherTest {

    /** The stand-in's events that hold marker, once there are count of them (10 s at most). */
    public static List<JSONObject> received(String marker, int count) throws Exception {
        // Polls 200 times at 50 ms, about 10 s in all; the list is rebuilt each round so it holds
        // only current matches. With count 0 it returns at once, which gives a snapshot.
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            found.clear();
            for (JSONObject event : LogServer.EVENTS) {
                if (event.toString().contains(marker)) {
                    found.add(event);
                }
            }
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return found;
    }

    private static BufferedDispatcher dispatcher(Context context, long interval) {
        // Both dispatchers use the name restart_test, so the second one sees what the first
        // queued; 200 is the timer interval and 20 the batch count.
        return BufferedDispatcher.create(context, new Utils.AnalyticsExecutorService(),
                "restart_test", new TorsazoDispatchStrategy(context), interval, 20);
    }

    @Test
    public void queuedEventsSurviveARestartAndGoUpOnTheTimer() throws Exception {
        LogServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the events stay queued; the original NetworkInfo is kept so it
        // can be put back before the restart.
        shadowOf(cm).setActiveNetworkInfo(null);

        BufferedDispatcher before = dispatcher(app, 200);
        for (int i = 0; i < 3; i++) {
            before.enqueue("{\"event\":\"restart_" + i + "\"}");
        }
        // A 16 KB payload of NUL characters; the later counts of exactly three, though restart_big
        // also holds the marker, show this event never goes up.
        before.enqueue("{\"event\":\"restart_big\",\"x\":\"" + new String(new char[16 * 1024]) + "\"}");
        // Three timer intervals pass with no network, and nothing may have arrived.
        Thread.sleep(600);
        assertEquals(0, received("restart_", 0).size());
        before.shutdown();

        shadowOf(cm).setActiveNetworkInfo(network);
        BufferedDispatcher after = dispatcher(app, 200);
        List<JSONObject> events = received("restart_", 3);
        assertEquals(3, events.size());
        assertEquals("restart_0", events.get(0).getString("event"));
        assertEquals("restart_2", events.get(2).getString("event"));
        // Two more intervals: still three, so the queue taken over from before the restart was not
        // sent twice.
        Thread.sleep(400);
        assertEquals(3, received("restart_", 0).size());
        after.shutdown();
    }
}
