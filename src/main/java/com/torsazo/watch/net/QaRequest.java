package com.torsazo.watch.net;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * The body of a question to the QA server (POST /search/qa/), built by QaRequestFactory; the
 * field names are the server's JSON keys.
 */
public class QaRequest implements Serializable {
    public String address;
    public String appkey;
    public String channel;
    public String device_id;
    public String device_model;
    public String msg_id;
    public boolean need_recommend;
    public String output;
    public String query;
    public String query_type;
    public String task;
    public String user_id;
    public String version;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
