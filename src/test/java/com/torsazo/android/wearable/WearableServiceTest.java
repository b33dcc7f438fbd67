package com.torsazo.android.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speech.sdk.NodeApi;
import speech.sdk.Node2;
import speech.sdk.WearableApi;

@RunWith(RobolectricTestRunner.class)
public class WearableServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectsToTheWatchAndHearsItLeave() throws Exception {
        WatchLink.install();
        StandInWatch watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", "watch-node-1");
        TorsazoApiClient client = new TorsazoApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(WearableApi.API).build();
        client.connect();
        final List<String> heard = new CopyOnWriteArrayList<>();
        WearableApi.CHANNEL_API.addPeerListener(client, new NodeApi.PeerListener() {
            @Override
            public void onPeerConnected(Node2 peer) {
                heard.add("+" + peer.getId());
            }

            @Override
            public void onPeerDisconnected(Node2 peer) {
                heard.add("-" + peer.getId());
            }
        });
        WearableApi.DATA_API.connect(client, new ConnectionConfiguration("Ticwatch 3", ADDRESS, 1, 5002, true));
        idleUntil(() -> heard.contains("+watch-node-1"));
        List<Node2> nodes = WearableApi.CHANNEL_API.getConnectedNodes(client).await(5, TimeUnit.SECONDS).getNodes();
        assertEquals("watch-node-1", nodes.get(0).getId());
        watch.disconnect();
        idleUntil(() -> heard.contains("-watch-node-1"));
    }
}
