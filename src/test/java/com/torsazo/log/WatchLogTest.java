/*
 * Checks that log lines the watch sends on /log/upload_log_file, one JSON object per line, go
 * through MessageDispatcher to the LogServer unchanged once LogManager is initialised.
 */
package com.torsazo.log;

import static org.junit.Assert.assertEquals;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.log.dispatch.BufferedDispatcherTest;
import com.torsazo.stubs.LogServer;
import com.torsazo.watch.MessageDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speech.sdk.LogManager;

@RunWith(RobolectricTestRunner.class)
public class WatchLogTest {

    @Test
    public void theWatchsLogLinesGoUpToTheLogServer() throws Exception {
        LogServer.start();
        LogManager.init(RuntimeEnvironment.getApplication());
        StringBuilder lines = new StringBuilder();
        // Twenty lines, each a JSON object ending in a newline, sent together in one message.
        for (int i = 0; i < 20; i++) {
            lines.append("{\"event\":\"watch_line_").append(i).append("\"}\n");
        }
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node",
                "/log/upload_log_file", lines.toString().getBytes("UTF-8")),
                RuntimeEnvironment.getApplication());

        // The quote after watch_line_0 stops it from matching watch_line_10 and up; comparing the
        // whole toString shows no fields were added on the way.
        JSONObject first = BufferedDispatcherTest.received("watch_line_0\"", 1).get(0);
        assertEquals("{\"event\":\"watch_line_0\"}", first.toString());
    }
}
