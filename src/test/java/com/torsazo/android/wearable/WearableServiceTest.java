package com.torsazo.android.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.node.Channel;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import speech.sdk.BaseChannel;
import speech.sdk.ChannelHandler;
import speech.sdk.DataItem;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataMap;
import speech.sdk.MmsProto;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.SignatureDigests;
import speech.sdk.WearableApi;

/**
 * The data layer end to end: the app's client, WearableService and its Bluetooth transport, and
 * the stand-in watch at the far end of the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String WATCH = "watch-node-1";
    private StandInWatch watch;
    private TorsazoApiClient client;
    /**
     * Ordered log of peer events whose positions the tests compare. It is copy-on-write because
     * listener threads append while the test thread reads.
     */
    private final List<String> peers = new CopyOnWriteArrayList<>();
    private final Host host = new Host();

    @Before
    public void connect() throws Exception {
        WatchLink.install();
        watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", WATCH);
        // Stored before pairing, so the data item test can check that items predating the link
        // sync once it is up.
        watch.putDataItem("/watch/before", map("k", "synced"), pkg(), sig());
        client = TorsazoClient.getInstance(RuntimeEnvironment.getApplication());
        // The listener is added before pair so that the first connect event is not missed.
        WearableApi.CHANNEL_API.addPeerListener(client, new NodeApi.PeerListener() {
            @Override
            public void onPeerConnected(Node2 peer) {
                peers.add("+" + peer.getId());
            }

            @Override
            public void onPeerDisconnected(Node2 peer) {
                peers.add("-" + peer.getId());
            }
        });
        WatchLink.pair(ADDRESS, "Ticwatch 3");
        host.waitFor(null, () -> peers.contains("+" + WATCH));
    }

    @After
    public void stop() {
        watch.disconnect();
        WatchLink.uninstall();
    }

    private static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /**
     * The watch's messages and items carry this app's package and the signature from its app key.
     */
    private static String sig() throws Exception {
        return SignatureDigests.getAppKey(RuntimeEnvironment.getApplication(), pkg()).signature;
    }

    private static DataMap map(String key, String value) {
        DataMap map = new DataMap();
        map.putString(key, value);
        return map;
    }

    @Test
    public void connectsAndHearsTheWatchLeave() throws Exception {
        List<Node2> nodes = WearableApi.CHANNEL_API.getConnectedNodes(client).await(5, TimeUnit.SECONDS).getNodes();
        assertEquals(WATCH, nodes.get(0).getId());
        // Pairing also records the watch's node id in the "wearable_node_list" preferences, under
        // the address followed by "_id".
        assertEquals(WATCH, RuntimeEnvironment.getApplication()
                .getSharedPreferences("wearable_node_list", 0).getString(ADDRESS + "_id", ""));
        watch.disconnect();
        host.waitFor(null, () -> peers.contains("-" + WATCH));
    }

    /**
     * With the watch gone, the app's connects fail: each failure reaches the channel, whose
     * backoff tries again, and none crashes the connect thread.
     */
    @Test
    public void aFailedConnectReachesTheChannelWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is saved here and restored in finally, so later tests keep
        // it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread, including the connect thread, are collected so the
        // test can assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The private Bluetooth channel is read by reflection so that its state changes can be
            // recorded.
            BaseChannel channel = ReflectionHelpers.getField(ChannelHandler.getInstance(), "btChannel");
            List<Channel.State> states = new CopyOnWriteArrayList<>();
            channel.addStateListener((was, now, which) -> states.add(now));
            watch.disconnect();
            host.waitFor(null, () -> {
                host.idle(100); // the backoff's time passes
                // Needs a STATE_CONN_FAILED and, at or after the first one, a STATE_CONNECTING,
                // which shows that a retry followed the failure.
                return states.contains(Channel.State.STATE_CONN_FAILED) && states.subList( // and a retry
                        states.indexOf(Channel.State.STATE_CONN_FAILED), states.size()).contains(Channel.State.STATE_CONNECTING);
            });
            assertEquals(List.of(), crashes);
            // The second wait succeeds once the last "+" entry comes after the first "-" entry,
            // that is, once the watch has connected again after leaving.
            WatchLink.comeBack(watch, ADDRESS); // the app ends connected, as in the other cases, not amid a retry
            host.waitFor(null, () -> {
                host.idle(100);
                return peers.lastIndexOf("+" + WATCH) > peers.indexOf("-" + WATCH);
            });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The data of the watch's first message on path (the app also sends its own, e.g. time sync). */
    private byte[] message(String path) {
        // Reads the watch's message list under the watch's lock, as the other tests here do.
        synchronized (watch) {
            for (java.util.Map.Entry<String, byte[]> m : watch.messages) {
                if (m.getKey().equals(path)) {
                    return m.getValue();
                }
            }
        }
        return null;
    }

    @Test
    public void messagesReachTheWatchWholeAlsoInPieces() throws Exception {
        // 40000 seeded random bytes make the large message repeat identically across runs. The
        // watch must reassemble it byte for byte, while "hi" travels as a small message.
        byte[] big = new byte[40000];
        new Random(1).nextBytes(big);
        WearableApi.MESSAGE_API.sendMessage(client, "default_node", "/test/small", "hi".getBytes());
        WearableApi.MESSAGE_API.sendMessage(client, "default_node", "/test/big", big);
        host.waitFor(watch, () -> message("/test/small") != null && message("/test/big") != null);
        assertArrayEquals("hi".getBytes(), message("/test/small"));
        assertArrayEquals(big, message("/test/big"));
    }

    @Test
    public void dataItemsSyncWithTheirAssetsAndDeleteOnBothSides() throws Exception {
        byte[] picture = new byte[20000];
        new Random(2).nextBytes(picture);
        DataItemBuilder builder = DataItemBuilder.fromPath("/test/item").setUrgent();
        builder.getDataMap().putString("title", "hello");
        builder.getDataMap().putAsset("picture", Asset.createFromBytes(picture));
        WearableApi.NODE_API.putDataItem(client, builder.toPutDataRequest()).await(5, TimeUnit.SECONDS);
        // Waits for both the item and its single asset. The asset map is then looked up by the
        // value of the item's first entry.
        host.waitFor(watch, () -> watch.dataItem("/test/item") != null && watch.assets.size() == 1);
        MmsProto.Document item = watch.dataItem("/test/item");
        assertEquals("hello", DataMap.fromByteArray(item.getData()).getString("title"));
        assertArrayEquals(picture, watch.assets.get(item.items[0].getValue()));

        // Polls getDataItems until both this test's item and the watch's earlier "/watch/before"
        // item appear.
        host.waitFor(null, () -> { // the watch's item from before the connect syncs once the link is up
            boolean mine = false;
            boolean synced = false;
            for (DataItem dataItem : WearableApi.NODE_API.getDataItems(client).await(5, TimeUnit.SECONDS)) {
                // The |= keeps a match found anywhere in the buffer, whatever the order of the
                // items.
                mine |= dataItem.getUri().getPath().equals("/test/item");
                synced |= dataItem.getUri().getPath().equals("/watch/before");
            }
            return mine && synced;
        });

        // A wear: URI that carries only the path; the delete should report exactly one removed
        // item.
        Uri uri = new Uri.Builder().scheme("wear").path("/test/item").build();
        assertEquals(1, WearableApi.NODE_API.deleteDataItems(client, uri).await(5, TimeUnit.SECONDS).getCount());
        // The delete must reach the watch first; after that the phone's own list must no longer
        // hold the path.
        host.waitFor(watch, () -> watch.dataItem("/test/item") == null);
        for (DataItem dataItem : WearableApi.NODE_API.getDataItems(client).await(5, TimeUnit.SECONDS)) {
            assertNotEquals("/test/item", dataItem.getUri().getPath());
        }
    }

    @Test
    public void messagesAndDataItemsOfTheWatchReachTheListeners() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        // the listeners are added in the service before the watch speaks
        WearableApi.MESSAGE_API.addListener(client, event ->
                heard.add(event.getSourceNodeId() + event.getPath() + "=" + new String(event.getData())))
                .await(5, TimeUnit.SECONDS);
        // Both registrations are awaited, so the listeners exist before the watch sends anything.
        WearableApi.NODE_API.addListener(client, events -> {
            for (speech.sdk.DataEvent event : events) {
                heard.add(event.getDataItemContent().getUri().getPath() + "="
                        + DataMap.fromByteArray(event.getDataItemContent().getData()).getString("song"));
            }
        }).await(5, TimeUnit.SECONDS);
        watch.sendMessage("/mediacontrols/play", "1".getBytes(), pkg(), sig());
        watch.putDataItem("/media/info", map("song", "Blue"), pkg(), sig());
        // Message entries read as source node, path, "=", payload; data entries read as path, "=",
        // and the "song" value.
        host.waitFor(null, () -> heard.contains(WATCH + "/mediacontrols/play=1") && heard.contains("/media/info=Blue"));
    }

    @Test
    public void framesAreFoundAfterNoiseAndANegativeLengthDropsTheLink() throws Exception {
        java.io.PipedOutputStream toPhone = new java.io.PipedOutputStream();
        final List<byte[]> read = new CopyOnWriteArrayList<>();
        final java.util.concurrent.CountDownLatch lost = new java.util.concurrent.CountDownLatch(1);
        // The reader gets a piped input with no socket; its output stream goes unused in this
        // test.
        speech.sdk.BluetoothIoThread io = new speech.sdk.BluetoothIoThread(null,
                new java.io.PipedInputStream(toPhone, 4096), new java.io.ByteArrayOutputStream());
        io.setDataListener(read::add);
        io.setCloseListener(lost::countDown);
        io.start();
        // Three noise bytes come before the first tag, and the reader has to skip them to find the
        // frame.
        toPhone.write(new byte[]{1, (byte) 0xFB, 2});
        toPhone.write(speech.sdk.BluetoothIoThread.FRAME_TAG);
        // A valid frame: the tag, the encoded length 5, then five payload bytes.
        toPhone.write(speech.sdk.BluetoothIoThread.encodeLength(5));
        toPhone.write("piece".getBytes());
        toPhone.write(speech.sdk.BluetoothIoThread.FRAME_TAG);
        // A second tag followed by four bytes that decode to a negative length, which must make
        // the reader close and fire the close listener.
        toPhone.write(new byte[]{0, 0, 0, (byte) 0x80});
        assertTrue(lost.await(5, TimeUnit.SECONDS));
        // Exactly one frame, the valid one, reached the data listener before the close.
        assertEquals(1, read.size());
        assertArrayEquals("piece".getBytes(), read.get(0));
    }
}
