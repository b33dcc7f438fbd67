package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.stubs.HealthServer;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import speech.sdk.AccountPrefs;
import speech.sdk.AppContext;
import speech.sdk.DateUtils;
import speech.sdk.HealthConfigManager;
import speech.sdk.HealthDataManager;
import speech.sdk.MessageEvent;
import speech.sdk.MessengerUtils;
import speech.sdk.SportMessageDispatcher;
import speech.sdk.StepSample;

/**
 * The watch's health data on the phone: a push is stored and acknowledged and goes on to the health
 * cloud; the watch's pull gets today's values; a new phone pulls the year back from the cloud; the
 * active-hour start reaches the watch (the step goal's way from the profile: ProfileTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HealthSyncTest {
    /**
     * Source node id of every injected message, so the app treats all of them as coming from one
     * watch.
     */
    private static final String WATCH = "watch-node-health";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Samples use epoch seconds, not millis: this is half an hour after today's local day start,
     * e.g. a day start of 1,000,000,000 s gives 1,000,001,800.
     */
    private final int today = (int) TimeUnit.MILLISECONDS.toSeconds(
            DateUtils.getDayStart(System.currentTimeMillis()).getTimeInMillis()) + 1800;
    /**
     * Exactly 86400 s earlier, at the same half-hour offset into the previous day.
     */
    private final int yesterday = today - (int) TimeUnit.DAYS.toSeconds(1);
    private StandInWatch watch;
    /**
     * Set once the link is installed, so tearDown uninstalls it only for tests that called
     * connectWatch.
     */
    private boolean linked;

    @Before
    public void setUp() throws Exception {
        AppContext.init(app);
        HealthServer.start();
        // Cleared under the lock that cloudPoints also takes, so point counts see only this test's
        // uploads.
        synchronized (HealthServer.POINTS) {
            HealthServer.POINTS.clear();
        }
        SportMessageDispatcher.init(app); // as App.onCreate does
        AccountPrefs.getInstance(app).setWwid("health-user");
        AccountPrefs.getInstance(app).setSessionId("health-session");
        // Drops stored step sections so data from earlier tests cannot change the counts and
        // ranges asserted here.
        HealthConfigManager.getConfig().clear();
    }

    /** The stand-in watch comes up and the app connects to it. */
    private void connectWatch() throws Exception {
        WatchLink.install();
        linked = true;
        watch = WatchLink.startWatch("00:11:22:33:44:66", "Ticwatch 3", WATCH);
        WatchLink.pair("00:11:22:33:44:66", "Ticwatch 3");
        // Polls for up to 2000 rounds of 10 ms, idling the main looper, until the watch has
        // learned the phone's node id, i.e. the connection completed; the assertion fails the test
        // otherwise.
        for (int i = 0; i < 2000 && watch.getPhoneNodeId() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(watch.getPhoneNodeId());
    }

    @After
    public void tearDown() {
        if (watch != null) {
            // TorsazoClient is destroyed only when a watch was connected.
            watch.disconnect();
            TorsazoClient.destroy();
        }
        if (linked) {
            WatchLink.uninstall();
        }
    }

    /** The watch sends body on path; the command the phone starts for it runs. */
    private void fromWatch(final String path, String body) {
        watchSends(app, path, body);
        // runStarted fails the test when no command was started, so fromWatch suits only paths
        // that start DataSyncService.
        runStarted();
    }

    /** The watch sends body on path to the app's message receivers. */
    static void watchSends(Application app, final String path, String body) {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // The event has request id 0 and WATCH as its source, and is dispatched straight to the
        // app's receivers without going through the watch link.
        MessageDispatcher.dispatchMessage(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return WATCH; }
        }, app);
    }

    /** Runs the DataSyncService command that the app started. */
    private void runStarted() {
        // Drains the started-service queue: other services are taken and skipped, the first
        // DataSyncService intent is run, and any later ones stay queued.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null
                    && DataSyncService.class.getName().equals(started.getComponent().getClassName())) {
                run(started);
                return;
            }
        }
        fail("no command started");
    }

    private void run(Intent command) {
        // onHandleIntent is called directly, so the command has finished when this returns; idling
        // the main looper then delivers what it posted there, such as Messenger replies.
        Robolectric.buildService(DataSyncService.class, command).create().get().onHandleIntent(command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watch's next message on path, as JSON. */
    private JSONObject toWatch(String path) throws InterruptedException {
        // Waits up to 5 s for a message on path, then takes the first match under the watch's lock
        // and removes it, so a later call for the same path gets the next message.
        assertTrue(watch.await(() -> {
            for (Map.Entry<String, byte[]> message : watch.messages) {
                if (message.getKey().equals(path)) {
                    return true;
                }
            }
            return false;
        }, 5000));
        synchronized (watch) {
            for (Map.Entry<String, byte[]> message : watch.messages) {
                if (message.getKey().equals(path)) {
                    watch.messages.remove(message);
                    return JSON.parseObject(new String(message.getValue(), StandardCharsets.UTF_8));
                }
            }
        }
        return null;
    }

    private int cloudPoints() {
        synchronized (HealthServer.POINTS) {
            // Counts the points of the first series stored for health-user; a map without that
            // user makes get return null and the call throw.
            return HealthServer.POINTS.get("health-user").values().iterator().next().size();
        }
    }

    @Test
    public void watchPushIsStoredAcknowledgedAndPushedAndItsPullGetsToday() throws Exception {
        connectWatch();
        fromWatch("/health/cmd_wear_push_to_phone", "{\"messageId\":42,"
                + "\"steps\":[{\"time\":" + yesterday + ",\"value\":800},{\"time\":" + today + ",\"value\":300}],"
                + "\"time_list\":[{\"time\":" + yesterday + ",\"value\":12},{\"time\":" + today + ",\"value\":5}],"
                + "\"distances\":[{\"time\":" + today + ",\"value\":250}],\"cals\":[{\"time\":" + today + ",\"value\":17}],"
                + "\"heart_rates\":[{\"time\":" + today + ",\"value\":72}]}");

        // The acknowledgment echoes the push's messageId 42 back on a path different from the
        // push's.
        assertEquals(42, toWatch("/health/cmd_new_wear_push_to_phone").getLongValue("messageId"));
        // Both days' sections are in range; index 0 holding yesterday's 800 relies on them coming
        // back in time order.
        List<StepSample> sections = new ArrayList<>(HealthConfigManager.getConfig().getSectionsInRange(yesterday, today));
        assertEquals(2, sections.size());
        assertEquals(800, sections.get(0).steps);
        // The heart-rate store is queried in millis over the one-second window starting at today's
        // sample.
        assertEquals(72f, HealthDataManager.getInstance().getHeartRateStore()
                .query(TimeUnit.SECONDS.toMillis(today), TimeUnit.SECONDS.toMillis(today + 1)).get(0).heartRate, 0f);
        // only the days before today go to the cloud: yesterday's steps and exercise, today's summary
        assertEquals(4, cloudPoints());
        // the main screen's count of today
        HealthDataManager.getInstance().registerListener(loading -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, HealthDataManager.getInstance().getStepCount());

        fromWatch("/health/cmd_wear_pull_from_phone", "{\"messageId\":0}");
        // The answer to the watch's pull comes back on the same path the pull used.
        JSONObject answer = toWatch("/health/cmd_wear_pull_from_phone");
        assertEquals(300, answer.getJSONArray("steps").getJSONObject(0).getIntValue("value"));
        assertEquals(250, answer.getJSONArray("distances").getJSONObject(0).getIntValue("value"));
    }

    @Test
    public void newPhonePullsTheYearFromTheCloud() throws Exception {
        StepSample section = new StepSample();
        section.timestamp = yesterday;
        section.steps = 1200;
        section.exerciseMinutes = 20;
        HealthConfigManager.getConfig().saveSection(section, false);
        final List<MessengerUtils.Reply> replies = new ArrayList<>();
        Intent push = new Intent(app, DataSyncService.class).putExtra("cmd", DataSyncService.CMD_PUSH_TO_CLOUD)
                .putExtra("callback", new Messenger(new MessengerUtils.ReplyCallback() {
                    @Override
                    public void onResult(MessengerUtils.Reply reply) {
                        replies.add(reply);
                    }
                }));
        run(push);
        assertTrue(replies.get(0).success);
        // One day's section with steps and exercise minutes becomes two cloud points.
        assertEquals(2, cloudPoints());
        assertFalse(HealthConfigManager.getConfig().hasUnsyncedSections());

        // Clearing the local sections makes the store look like a new phone's, so what follows is
        // read only from the cloud.
        HealthConfigManager.getConfig().clear();
        run(new Intent(app, DataSyncService.class).putExtra("cmd", DataSyncService.CMD_PULL_DATA_FROM_CLOUD));
        List<StepSample> pulled = new ArrayList<>(HealthConfigManager.getConfig().getSectionsInRange(yesterday, today));
        assertEquals(1200, pulled.get(0).steps);
        assertEquals(20, pulled.get(0).exerciseMinutes);

        // The same object is saved a day earlier so the second push has a new section to send;
        // with the session cleared its reply carries result 4 instead of uploading.
        section.timestamp = yesterday - (int) TimeUnit.DAYS.toSeconds(1);
        HealthConfigManager.getConfig().saveSection(section, false);
        AccountPrefs.getInstance(app).setSessionId(null);
        run(push);
        assertEquals(4, replies.get(1).result); // not signed in
    }

    @Test
    public void activeHourStartReachesTheWatch() throws Exception {
        connectWatch();
        // This only starts the command; runStarted runs it, and the value reaches the watch on the
        // pull path under health_count_start.
        DataSyncService.startSetActiveHourStart(app, 9);
        runStarted();
        assertEquals(9, toWatch("/health/cmd_wear_pull_from_phone").getIntValue("health_count_start"));
    }
}
