package com.torsazo.watch.apps.speech;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import speech.sdk.AppContext;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.StartupHelper;
import speech.sdk.WearableApi;

/**
 * The watch's questions through the phone: a onebox search goes through the search service to the
 * onebox server, a question to the QA server; the watch gets each answer as the phone wraps it on
 * the path it asked on, and a refused request as the phone's error JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryMessageReceiverTest {
    private static final String WATCH = "watch-node-1";
    private final List<String> peers = new CopyOnWriteArrayList<>();
    private Application app;
    private StandInWatch watch;
    private final Host host = new Host();

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as App.onCreate does
        AppContext.init(app);
        stubs.Servers.startAll();
        WatchLink.install();
        watch = WatchLink.startWatch("00:11:22:33:44:55", "Ticwatch 3", WATCH);
        WearableApi.CHANNEL_API.addPeerListener(TorsazoClient.getInstance(app), new NodeApi.PeerListener() {
            @Override
            public void onPeerConnected(Node2 peer) {
                peers.add(peer.getId());
            }

            @Override
            public void onPeerDisconnected(Node2 peer) {
            }
        });
        WatchLink.pair("00:11:22:33:44:55", "Ticwatch 3");
        host.waitFor(null, () -> peers.contains(WATCH));
        // as App.onCreate and the launcher do
        CompanionApplication.getInstance().initVolley();
        StartupHelper.init(app);
    }

    @After
    public void stop() {
        watch.disconnect();
        WatchLink.uninstall(); // the app's client goes with it
    }

    /** Sends body on path as the watch, and returns the watch's answer on that path. */
    private JSONObject ask(final String path, String body) throws InterruptedException {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        final int before = watch.messages.size();
        MessageDispatcher.dispatchMessage(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return WATCH; }
        }, app);
        // the first message on path after before: the phone also sends its own, e.g. time sync
        final byte[][] answer = new byte[1][];
        host.waitFor(null, () -> {
            synchronized (watch) {
                for (Map.Entry<String, byte[]> m : watch.messages.subList(before, watch.messages.size())) {
                    if (answer[0] == null && m.getKey().equals(path)) {
                        answer[0] = m.getValue();
                    }
                }
            }
            return answer[0] != null;
        });
        return JSON.parseObject(new String(answer[0], StandardCharsets.UTF_8));
    }

    @Test
    public void oneboxSearchAnswersTheWatchWithTheServersItems() throws Exception {
        JSONObject answer = ask("/query/search_api_request", "{\"task\":\"public.weather\","
                + "\"searchType\":\"weather\",\"location\":\"北京\","
                + "\"params\":[{\"key\":\"date\",\"value\":\"today\"}]}");
        assertEquals("success", answer.getString("status"));
        assertEquals("public.weather", answer.getJSONObject("content").getString("task"));
        assertEquals("today", answer.getJSONObject("content").getJSONArray("data")
                .getJSONObject(0).getJSONObject("params").getString("date"));
        // the msgId the phone sends on is the server's semantic, which carries the address asked
        assertEquals(",,,,,,北京", JSON.parseObject(answer.getString("msgId")).getString("address"));

        JSONObject refused = ask("/query/search_api_request", "{\"searchType\":\"weather\"}");
        assertEquals("error", refused.getString("status"));
        assertEquals(app.getString(R.string.tips_server_error), refused.getJSONObject("errorMsg").getString("desc"));
    }

    @Test
    public void questionIsAnsweredByTheQaServerAndARefusalIsTheErrorJson() throws Exception {
        JSONObject answer = ask("/query/search", "{\"keyword\":\"几点了\",\"versionCode\":12}");
        assertEquals("几点了", answer.getJSONObject("content").getString("query"));
        assertEquals("help", answer.getJSONObject("content").getJSONArray("data")
                .getJSONObject(0).getJSONObject("params").getString("query_type"));

        JSONObject refused = ask("/query/search", "{\"versionCode\":12}");
        assertEquals("error", refused.getString("status"));
        assertEquals(app.getString(R.string.tips_server_error), refused.getJSONObject("errorMsg").getString("desc"));
    }
}
