/*
 * Describes a GET request for the saved settings backup, answered as a BackupResponseBean;
 * restMethod puts the session id and app name into the query string.
 */
package com.torsazo.wear.companion.setup.settings.backup;

import com.android.volley.Request;
import com.torsazo.companion.account.network.api.RequestBean;

public class BackupRequestBean extends RequestBean<BackupResponseBean> {
    private String sessionId;
    private String app;

    @Override
    public int method() {
        return Request.Method.GET;
    }

    @Override
    public String restMethod() {
        // For session id "abc" this yields "setting?sessionId=abc&app=companion", since getApp
        // always returns "companion" whatever setApp was given.
        return "setting?sessionId=" + getSessionId() + "&app=" + getApp();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getApp() {
        return "companion";
    }
}
