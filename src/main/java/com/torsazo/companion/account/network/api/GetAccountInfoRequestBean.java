/*
 * Posts sessionId, phoneId and watchId to user/info. responseClass finds LoginResponseBean in the
 * type argument, so the answer's result JSON can then go to AccountInfo.parseFrom.
 */
package com.torsazo.companion.account.network.api;

public class GetAccountInfoRequestBean extends RequestBean<LoginResponseBean> {
    private String sessionId;
    private String phoneId;
    private String watchId;

    @Override
    public String restMethod() {
        return "user/info";
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }
}
