/*
 * Posts the sessionId to user/logout; the answer is read as a plain ResponseBean, so only
 * errorCode and errorMsg matter.
 */
package com.torsazo.companion.account.network.api;

public class LogoutRequestBean extends RequestBean<ResponseBean> {
    private String sessionId;

    @Override
    public String restMethod() {
        return "user/logout";
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
