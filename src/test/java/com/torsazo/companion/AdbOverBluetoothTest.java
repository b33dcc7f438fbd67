package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.torsazo.harness.Outside;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.AdbSettings;

/**
 * ADB over Bluetooth: with the phone's ADB on, the switch in the advanced settings starts the hub,
 * which relays what adb sends on the local socket /adb-hub to the paired watch and the watch's
 * answer back (the stand-in watch sends back what it reads), and shows both ends connected;
 * switching it off stops the hub and keeps the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbOverBluetoothTest extends WatchTestBase {

    @Test
    public void theSwitchRelaysAdbToTheWatchAndStopsTheHub() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        host.start(new Intent(app, AdvanceSettingActivity.class));
        host.click("bluetooth_switch");
        assertEquals("CNXN host::", Outside.adb(host, "CNXN host::"));
        host.waitFor(null, () -> host.screenTexts().contains("Host: connected, watch: connected"));
        host.click("bluetooth_switch");
        Intent stopped = shadowOf(app).getNextStoppedService();
        while (stopped != null && (stopped.getComponent() == null
                || !AdbHubService.class.getName().equals(stopped.getComponent().getClassName()))) {
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertTrue(stopped != null);
        assertFalse(AdbSettings.isHubChecked(app));
    }
}
