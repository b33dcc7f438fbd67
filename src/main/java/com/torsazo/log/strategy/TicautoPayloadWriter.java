/*
 * Applies the same JSON wrapping as the writer from TicautoDispatchStrategy, but with a topic the
 * caller chooses.
 */
package com.torsazo.log.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TicautoPayloadWriter extends TorsazoPayloadWriter {
    private static final String HEARTBEAT_URL = "http://heartbeat.example/log/realtime";
    private final String mTopic;

    public TicautoPayloadWriter(String topic) {
        super();
        mTopic = topic;
    }

    @Override
    protected byte[] buildBody(String content) {
        JSONObject obj = new JSONObject();
        // The whole batch text goes under value as one string, with the topic next to it.
        obj.put("topic", mTopic);
        obj.put("value", content);
        return JSON.toJSONBytes(obj);
    }

    @Override
    protected String getServerUrl() {
        return HEARTBEAT_URL;
    }
}
