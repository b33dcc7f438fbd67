/*
 * Sets up the SDK state and watch link as the app does, and waits for the client to turn cloud
 * sync on. It then presses the close button on the cloud sync screen and checks that the channel
 * handler reports sync off and that the screen has left the top.
 */
package com.torsazo.companion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import speech.sdk.AppContext;
import speech.sdk.ChannelHandler;
import speech.sdk.OldTracker;
import speech.sdk.PhoneAnalytics;

/** Closing cloud sync on its screen: the data layer stops using the cloud link. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncActivityTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        WatchLink.uninstall();
    }

    @Test
    public void closeTurnsCloudSyncOff() throws Exception {
        // as App.onCreate does
        AppContext.init(host.app());
        // Clears the tracker's static instance so init sets it up afresh for this run's app.
        ReflectionHelpers.setStaticField(OldTracker.class, "instance", null);
        OldTracker.init(PhoneAnalytics.getInstance(host.app()));
        WatchLink.install();
        // the app's client turns data sync on when it connects
        TorsazoClient.getInstance(host.app());
        // Polls up to 300 times with 10 ms of idle each, about 3 s of looper time, for the
        // client's connect to enable sync.
        for (int i = 0; i < 300 && !ChannelHandler.getInstance().isCSEnabled(); i++) {
            host.idle(10);
        }
        assertTrue(ChannelHandler.getInstance().isCSEnabled());

        host.start(new Intent(host.app(), CloudSyncActivity.class));
        assertTrue(host.screenTexts().toString().contains("through the cloud"));
        host.click("close_cloud_sync_btn");
        // The same bounded wait, now for the close to turn sync off.
        for (int i = 0; i < 300 && ChannelHandler.getInstance().isCSEnabled(); i++) {
            host.idle(10);
        }
        assertFalse(ChannelHandler.getInstance().isCSEnabled());
        assertFalse(host.top() instanceof CloudSyncActivity);
    }
}
