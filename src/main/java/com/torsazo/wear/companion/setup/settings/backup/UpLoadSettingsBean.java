/*
 * Carries the session id, an app name that defaults to "companion" and a settings string for a
 * request to the "setting" REST path; method() isn't overridden here, so the HTTP method comes
 * from RequestBean.
 */
package com.torsazo.wear.companion.setup.settings.backup;

import com.torsazo.companion.account.network.api.RequestBean;

public class UpLoadSettingsBean extends RequestBean {
    private String session_id;
    private String app = "companion";
    private String setting;

    @Override
    public String restMethod() {
        return "setting";
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
