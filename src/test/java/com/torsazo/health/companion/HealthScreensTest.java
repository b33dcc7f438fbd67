package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.harness.Host;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.sleep.data.pojo.SleepRecord;
import com.torsazo.sleep.data.pojo.SleepRecord.TimeType;
import com.torsazo.stubs.HealthServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountPrefsStore;
import speech.sdk.AppContext;
import speech.sdk.CompanionTracker;
import speech.sdk.DateUtils;
import speech.sdk.DbSportRecordStore;
import speech.sdk.FitnessDatabaseProvider;
import speech.sdk.HealthConfigManager;
import speech.sdk.HealthDataManager;
import speech.sdk.PhoneAnalytics;
import speech.sdk.PointList;
import speech.sdk.SleepDataManager;
import speech.sdk.SleepSample;
import speech.sdk.SportMessageDispatcher;
import speech.sdk.SportRecordModel;
import speech.sdk.SportSession;
import speech.sdk.StartupHelper;
import speech.sdk.StepSample;

/**
 * The health screens over the phone's stores: the centre shows the day's steps, the heart-rate
 * history a day's readings, the sleep list a month's nights, one opening its details and share.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final long dayStart = DateUtils.getDayStart(System.currentTimeMillis()).getTimeInMillis();

    @Before
    public void setUp() {
        AppContext.init(app);
        SportMessageDispatcher.init(app); // as App.onCreate does
        CompanionTracker.init(PhoneAnalytics.getInstance(app));
        HealthConfigManager.getConfig().clear();
    }

    private void idleWorkers() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(HealthDataManager.getInstance().getWorkerHandler().getLooper()).idle();
            shadowOf(SleepDataManager.getInstance().getWorkerHandler().getLooper()).idle();
            host.idle(100);
        }
    }

    /** A sport record of the account, of today from hour on, as the watch's /sports message keeps it. */
    private void saveSport(String id, SportType type, int hour) {
        AccountPrefs.getInstance(app).setWwid("sport-user");
        DbSportRecordStore store = DbSportRecordStore.create(FitnessDatabaseProvider.getDao(app));
        SportRecordModel run = new SportRecordModel(id);
        run.accountId = "sport-user";
        run.type = type;
        run.startTime = dayStart + TimeUnit.HOURS.toMillis(hour);
        run.endTime = run.startTime + TimeUnit.MINUTES.toMillis(30);
        store.setAccountId("sport-user");
        store.save(new SportSession(run, new PointList()));
    }

    @Test
    public void centreShowsTodaysStepsGoalAndSportsFromTheStores() throws Exception {
        saveSport("run-c", SportType.OutdoorRunning, 1);
        saveSport("walk-c", SportType.OutdoorWalk, 3);
        StepSample section = new StepSample();
        section.timestamp = (int) TimeUnit.MILLISECONDS.toSeconds(dayStart) + 1800;
        section.steps = 4321;
        HealthConfigManager.getConfig().saveSection(section, false);
        AccountPrefsStore.setStepGoal(8000); // as the profile sets it

        host.start(new Intent(app, HealthCenterActivity.class));
        idleWorkers();
        assertTrue(host.screenTexts().toString(), host.screenTexts().containsAll(Arrays.asList("4321", "OutdoorWalk")));
        // the earlier record, below the walk, shows once the day's list scrolls to it
        assertFalse(host.screenTexts().toString(), host.screenTexts().contains("OutdoorRunning"));
        host.scroll("OutdoorRunning");
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("OutdoorRunning"));

        // the picker steps back a day: the pages follow, and the way back to today shows
        DatePicker picker = (DatePicker) host.find("date_picker");
        picker.changeValueByOne(false);
        host.settle();
        assertEquals(picker.getValue(), ((ViewPager) host.find("view_pager")).getCurrentItem());
        assertEquals(View.VISIBLE, host.find("today").getVisibility());
        host.click("today");
        assertEquals(picker.getValue(), ((ViewPager) host.find("view_pager")).getCurrentItem());

        host.click("detail_tip");
        idleWorkers();
        assertEquals(HealthActivity.class, host.top().getClass());
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("4321/8000 steps"));
    }

    @Test
    public void centreSwipesToYesterdayAndTheMonthPageShowsItsAverage() throws Exception {
        for (int day = 0; day < 2; day++) {
            StepSample section = new StepSample();
            section.timestamp = (int) TimeUnit.MILLISECONDS.toSeconds(dayStart) + 1800 - day * 86400;
            section.steps = day == 0 ? 300 : 800;
            HealthConfigManager.getConfig().saveSection(section, false);
        }
        host.start(new Intent(app, HealthCenterActivity.class));
        idleWorkers();
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("300"));
        host.swipe("view_pager", "right");
        idleWorkers();
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("800"));
        assertEquals(View.VISIBLE, host.find("today").getVisibility());

        // the month's page is one of the pages that the week's page used
        host.start(new Intent(app, HealthActivity.class));
        idleWorkers();
        host.click("Week");
        host.click("Month");
        idleWorkers();
        assertTrue(host.screenTexts().toString(), host.screenTexts().stream().anyMatch(
                text -> text.matches("Average \\d+ steps")));
    }

    @Test
    public void sportMonthListsTheAccountsRecords() throws Exception {
        saveSport("run-1", SportType.OutdoorRunning, 1);

        host.start(new Intent(app, HealthMonthSportActivity.class));
        idleWorkers();
        assertTrue(host.screenTexts().toString(), host.screenTexts().toString().contains("OutdoorRunning"));
    }

    @Test
    public void heartRateHistoryShowsTheDaysReadings() throws Exception {
        int time = (int) TimeUnit.MILLISECONDS.toSeconds(dayStart) + 3600;
        HealthDataManager.getInstance().getHeartRateStore().save(Arrays.asList(
                new Recorder.Item(time, 60), new Recorder.Item(time + 60, 90)));

        host.start(new Intent(app, HealthHeartRateActivity.class));
        idleWorkers();
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("Max 90"));
    }

    /** Eight hours in bed from start: light sleep, then deep sleep from the fourth hour. */
    private SleepRecord night(String id, long start, int score) {
        SleepRecord night = new SleepRecord();
        night.sleepId = id;
        night.startTime = start;
        night.endTime = start + TimeUnit.HOURS.toMillis(8);
        night.score = score;
        night.heartRate = 58;
        night.segments.add(new SleepRecord.Segment(TimeType.LightSleep, start + 600000, start + TimeUnit.HOURS.toMillis(4)));
        night.segments.add(new SleepRecord.Segment(TimeType.DeepSleep, start + TimeUnit.HOURS.toMillis(4), night.endTime));
        night.morningPulses.add(new SleepSample(night.endTime, 56));
        return night;
    }

    @Test
    public void nightsFromTheWatchAndTheCloudAreListedAndOneOpensItsDetailsAndShare() throws Exception {
        // the cloud keeps a night of this user's (from another phone) as a sleep_motion point
        AccountPrefs.getInstance(app).setWwid("sleep-user");
        AccountPrefs.getInstance(app).setSessionId("sleep-session");
        HealthServer.start();
        SleepRecord cloudNight = night("night-0", dayStart + TimeUnit.HOURS.toMillis(12), 71);
        synchronized (HealthServer.POINTS) {
            HealthServer.POINTS.computeIfAbsent("sleep-user", k -> new HashMap<>()).put("raw:other-phone",
                    new ArrayList<>(Arrays.asList(new JSONObject().put("data_type", "sleep_motion")
                            .put("start_time_millis", cloudNight.startTime).put("end_time_millis", cloudNight.endTime)
                            .put("string_val", JSON.toJSONString(cloudNight)))));
        }
        // the watch's health push carries its night
        Recorder push = new Recorder();
        push.sleeps = Arrays.asList(night("night-1", dayStart + 600000, 88));
        HealthSyncTest.watchSends(app, "/health/cmd_wear_push_to_phone", JSON.toJSONString(push));
        // the DataSyncService command that the push started runs as the host runs started services
        host.waitFor(null, () -> SleepDataManager.getInstance().getRecordStore().getRecord("night-1") != null);

        // the list shows the stored nights and pulls the month's from the cloud, which the next
        // opening shows
        host.start(new Intent(app, HealthMonthSleepActivity.class));
        idleWorkers();
        host.back();
        host.start(new Intent(app, HealthMonthSleepActivity.class));
        idleWorkers();
        String row = null;
        for (String text : host.screenTexts()) {
            row = text.endsWith("88") ? text : row;
        }
        assertTrue(host.screenTexts().toString(), row != null && host.screenTexts().stream().anyMatch(t -> t.endsWith("71")));
        host.click(row);
        idleWorkers();
        assertEquals(HealthSleepDetailsActivity.class, host.top().getClass());
        assertTrue(host.screenTexts().toString(), host.screenTexts().containsAll(Arrays.asList("88", "58", "8h 0min")));

        host.click("sleep_share");
        idleWorkers();
        assertEquals(HealthSleepSharesActivity.class, host.top().getClass());
        sharedImage(host);
    }

    /**
     * Last night (it ended today) is today's on the centre, with the heart card, once the watch
     * reports that it tracks sleep and heart rate; a watch that reports neither shows neither.
     */
    @Test
    public void centreShowsLastNightAndTheHeartCardOfAWatchThatTracksThem() throws Exception {
        StartupHelper.init(app); // as the launcher does: the receiver of the watch's details
        Recorder push = new Recorder();
        push.sleeps = Arrays.asList(night("night-2", dayStart - TimeUnit.HOURS.toMillis(2), 87));
        HealthSyncTest.watchSends(app, "/health/cmd_wear_push_to_phone", JSON.toJSONString(push));
        host.waitFor(null, () -> SleepDataManager.getInstance().getRecordStore().getRecord("night-2") != null);
        HealthSyncTest.watchSends(app, "/companion/sync_wear_info",
                "{\"wearCapabilities\":[\"sleep_application\",\"heart_tracking\"]}");
        host.start(new Intent(app, HealthCenterActivity.class));
        idleWorkers();
        host.scroll("8h 0min"); // the night, below the heart card
        assertTrue(host.screenTexts().toString(),
                host.screenTexts().containsAll(Arrays.asList("Heart rate, 24 hours", "8h 0min", "87")));

        HealthSyncTest.watchSends(app, "/companion/sync_wear_info", "{}");
        host.back();
        host.start(new Intent(app, HealthCenterActivity.class));
        idleWorkers();
        assertFalse(host.screenTexts().toString(), host.screenTexts().contains("Heart rate, 24 hours") || host.screenTexts().contains("Sleep"));
    }

    /** Taps share_event; the share page's image, offered through the chooser, is returned. */
    static Intent sharedImage(Host host) throws InterruptedException {
        host.find("share_event").performClick(); // not host.click: its settle would take the chooser
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) { // the image is saved off the main thread
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(host.app()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        return send;
    }

    /** The night's spans come from its stages: falling asleep is the time before the first one. */
    @Test
    public void sleepSpansFollowTheStages() {
        SleepRecord night = new SleepRecord();
        night.startTime = 0;
        night.endTime = 100;
        night.segments.add(new SleepRecord.Segment(TimeType.Awake, 0, 10));
        night.segments.add(new SleepRecord.Segment(TimeType.LightSleep, 10, 60));
        night.segments.add(new SleepRecord.Segment(TimeType.Awake, 60, 70));
        night.segments.add(new SleepRecord.Segment(TimeType.Rem, 70, 100));
        assertEquals(10, night.getDuration(TimeType.FallAsleep));
        assertEquals(80, night.getDuration(TimeType.InSleep));
        assertEquals(20, night.getDuration(TimeType.Awake));
        assertEquals(100, night.getDuration(TimeType.InBed));
    }

    /** The picker stops at its ends, without telling of a change that did not happen. */
    @Test
    public void datePickerStopsAtItsEnds() {
        DatePicker picker = new DatePicker(app);
        picker.setMinValue(0);
        picker.setMaxValue(2);
        picker.setValue(2);
        int[] changes = {0};
        picker.setOnValueChangedListener((v, oldVal, newVal) -> changes[0]++);
        picker.changeValueByOne(true);
        picker.changeValueByOne(false);
        assertEquals(1, picker.getValue());
        assertEquals(1, changes[0]);
    }
}
