package com.torsazo.companion.battery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.protobuf.nano.MessageNano;
import com.torsazo.companion.R;
import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.stub.watch.WatchMedia;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


import speech.sdk.AppContext;
import speech.sdk.CompanionTracker;
import speech.sdk.PhoneAnalytics;
import speech.sdk.SignatureDigests;

/**
 * Battery usage with the stand-in watch: until the watch answers, the pages show their empty
 * state and no curve; its stats file then fills the curve and the per-app usage.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryUsageTest {
    private final Host host = new Host();
    private StandInWatch watch;

    /**
     * Builds three history points from i = 0 to 2, with levels 90 − 13·i (90, 77 and 64) taken 3,
     * 2 and 1 hours before now. The last level matches curLevel 64. The stats also hold two usage
     * entries.
     */
    private static byte[] stats() {
        WearBatteryStatsProtos.WearBatteryStats stats = new WearBatteryStatsProtos.WearBatteryStats();
        stats.curLevel = 64;
        stats.batteryTimeRemain = 5_400_000L;
        stats.batteryHistory = new WearBatteryStatsProtos.BatteryHistory[3];
        for (int i = 0; i < 3; i++) {
            stats.batteryHistory[i] = new WearBatteryStatsProtos.BatteryHistory();
            stats.batteryHistory[i].level = 90 - 13 * i;
            stats.batteryHistory[i].time = System.currentTimeMillis() - (3 - i) * 3_600_000L;
        }
        WearBatteryStatsProtos.AppUsage maps = new WearBatteryStatsProtos.AppUsage();
        maps.name = "Maps";
        maps.percent = 42;
        WearBatteryStatsProtos.AppUsage screen = new WearBatteryStatsProtos.AppUsage();
        screen.type = WearBatteryStatsProtos.AppUsage.HARDWARE;
        screen.name = "Screen";
        screen.percent = 30;
        // The hardware entry "Screen" is listed before "Maps"; the test later finds it only after
        // clicking the hardware tab.
        stats.appUsage = new WearBatteryStatsProtos.AppUsage[]{screen, maps};
        // The nano protobuf bytes are what the watch's media hands back as its stats.
        return MessageNano.toByteArray(stats);
    }

    @Test
    public void theWatchsStatsFillTheCurveAndTheUsageAfterTheEmptyState() throws Exception {
        AppContext.init(host.app());
        CompanionTracker.init(PhoneAnalytics.getInstance(host.app()));
        WatchLink.install();
        watch = WatchLink.startWatch("00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        String pkg = host.app().getPackageName();
        // The media answers for this app's package and signature; the last argument, 0, is the
        // disk total, which this test never uses.
        WatchMedia media = new WatchMedia(watch, pkg, SignatureDigests.getAppKey(host.app(), pkg).signature, 0);
        WatchLink.pairAndAwaitPeer(host, "00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        TransmitionClient.getInstance().setIsConnected(true);

        host.start(new Intent(host.app(), BatteryUsageActivity.class));
        // Waits until the watch has received a message on the battery stats path, which shows the
        // screen has asked before any stats exist.
        host.waitFor(watch, () -> watch.messages.stream().anyMatch(m -> m.getKey().equals("/companion/get_battery_stats")));
        host.idle(2500);
        assertTrue(host.screenTexts().contains("No battery statistics from the watch yet"));
        BatteryCurveView curve = (BatteryCurveView) host.top().findViewById(R.id.battery_curve);
        // The private batteryStats field is read by reflection; null means the curve has nothing
        // to draw.
        assertNull(ReflectionHelpers.getField(curve, "batteryStats"));
        assertFalse(host.screenTexts().contains("Maps"));

        // The stats are set only now, so only the refresh that follows can deliver them.
        media.batteryStats = stats();
        host.menu("refresh");
        // A usage percent of 42 is shown as "42.0%".
        host.waitFor(watch, () -> host.screenTexts().contains("Maps") && host.screenTexts().contains("42.0%"));
        assertNotNull(ReflectionHelpers.getField(curve, "batteryStats"));
        host.click("hardware_tv");
        host.waitFor(watch, () -> host.screenTexts().contains("Screen"));

    }

    @After
    public void tearDown() {
        TransmitionClient.getInstance().setIsConnected(false);
        // The watch is null if the test failed before startWatch, so it is disconnected only when
        // it was started.
        if (watch != null) {
            watch.disconnect();
        }
        WatchLink.uninstall(); // the app's client goes with it
    }
}
