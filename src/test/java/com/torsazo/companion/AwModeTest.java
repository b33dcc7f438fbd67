package com.torsazo.companion;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Compatibility mode: turning it off puts the compat-mode item for the watch and then asks the
 * watch to restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AwModeTest extends WatchTestBase {

    @Test
    public void turningTheModeOffTellsTheWatchAndRestartsIt() throws Exception {
        host.start(new Intent(app, AwWarningActivity.class).putExtra("isaw", true));
        host.click("aw_warning_btn");
        runStarted(AWSwitchService.class);
        idleUntil(() -> phoneItem("/aw_compat/enable_compat_mode") != null);
        assertFalse(phoneItem("/aw_compat/enable_compat_mode").getBoolean("enable_compat_mode"));
        // the restart is asked TIME_DELAY after the service's work, which may post it after the item
        // is on the phone: the main looper's clock moves along while the test waits
        idleUntil(() -> {
            host.idle(100);
            return watch.messages.stream().anyMatch(m -> m.getKey().equals("/companion/request_restart"));
        });
    }
}
