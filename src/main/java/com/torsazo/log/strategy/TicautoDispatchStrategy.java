/*
 * Creates writers that wrap each batch in a JSON object tagged with a fixed topic, which the base
 * writer then compresses and posts.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

public class TicautoDispatchStrategy extends DispatchStrategy {

    private static final String HEARTBEAT_URL = "http://heartbeat.example/log/realtime";
    private static final String TOPIC = "ticauto_log";

    public TicautoDispatchStrategy(Context context) {
        super(context);
    }

    @Override
    public BatchPayloadWriter createBatchWriter(Map<String, String> params) throws IOException {
        // params is ignored, so the writer always logs a retry count of 0.
        BatchPayloadWriter writer = new TorsazoPayloadWriter() {
            @Override
            protected byte[] buildBody(String content) {
                JSONObject obj = new JSONObject();
                // Example: content "a\nb\n" becomes an object with topic set to TOPIC and value
                // "a\nb\n", the whole newline-joined batch as one string.
                obj.put("topic", TOPIC);
                obj.put("value", content);
                return JSON.toJSONBytes(obj);
            }

            @Override
            protected String getServerUrl() {
                return HEARTBEAT_URL;
            }
        };
        return writer;
    }
}
