package com.torsazo.watch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import speech.sdk.DataMap;
import speech.sdk.SignatureDigests;

/**
 * The app's side of the data layer: DataLayerListenerService hears the stand-in watch connect,
 * hands its messages to MessageDispatcher's receivers, and hears it leave.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private StandInWatch watch;

    private boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private boolean watchGot(String path) {
        synchronized (watch) {
            for (Map.Entry<String, byte[]> message : watch.messages) {
                if (message.getKey().equals(path)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Before
    public void connect() throws Exception {
        WatchLink.install();
        watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", "watch-node-2");
        WatchLink.pair(ADDRESS, "Ticwatch 3");
        // the connect housekeeping: the watch is asked for its watch face settings
        assertTrue(idleUntil(() -> watchGot("/watchface/depth_diy_data_sync")));
    }

    @After
    public void stop() {
        watch.disconnect();
        WatchLink.uninstall();
    }

    @Test
    public void aMediaCommandOfTheWatchIsAnsweredWithTheVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String sig = SignatureDigests.getAppKey(app, app.getPackageName()).signature;
        DataMap command = new DataMap();
        command.putString("command", "play");
        watch.sendMessage("/mediacontrols/command", command.toByteArray(), app.getPackageName(), sig);
        assertTrue(idleUntil(() -> watchGot("/mediacontrols/media_volume")));
    }

    @Test
    public void theUsersDisconnectMarkIsUsedUpWhenTheWatchLeaves() throws Exception {
        DataLayerListenerService.sDisconnectByUser.set(true);
        watch.disconnect();
        assertTrue(idleUntil(() -> !DataLayerListenerService.sDisconnectByUser.get()));
        assertFalse(TransmitionClient.getInstance().isConnected());
    }
}
