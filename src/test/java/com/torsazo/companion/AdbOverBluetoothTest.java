package com.torsazo.companion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.torsazo.harness.Host;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.AdbSettings;

/**
 * ADB over Bluetooth: the switch in the advanced settings starts the hub service and keeps the
 * choice; switching it off stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbOverBluetoothTest {

    @Test
    public void theSwitchStartsAndStopsTheHub() {
        Host host = new Host();
        com.torsazo.companion.WatchTestBase.settleStart(host);
        Settings.Global.putInt(host.app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        host.start(new Intent(host.app(), AdvanceSettingActivity.class));
        host.click("bluetooth_switch");
        assertTrue(shadowOf(host.app()).getAllStartedServices().stream().anyMatch(
                intent -> intent.getComponent() != null
                        && AdbHubService.class.getName().equals(intent.getComponent().getClassName())));
        assertTrue(AdbSettings.isHubEnabled(host.app()));
        host.click("bluetooth_switch");
        Intent stopped = shadowOf(host.app()).getNextStoppedService();
        while (stopped != null && (stopped.getComponent() == null
                || !AdbHubService.class.getName().equals(stopped.getComponent().getClassName()))) {
            stopped = shadowOf(host.app()).getNextStoppedService();
        }
        assertTrue(stopped != null);
        assertFalse(AdbSettings.isHubChecked(host.app()));
    }
}
