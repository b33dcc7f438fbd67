package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.JSONObject;

/**
 * The account as the server keeps it, answered to log in and to account info requests.
 */
public class LoginResponseBean extends ResponseBean {
    private JSONObject result;

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
