/*
 * Base of every answer bean; fastjson fills errorCode and errorMsg, and the subclasses add their
 * own result fields.
 */
package com.torsazo.companion.account.network.api;

/**
 * The account server's answer: errorCode 0 is success; 1 means the session has expired.
 */
public class ResponseBean {
    public static final int ERROR_SESSION_EXPIRED = 1;

    /**
     * An answer without errorCode leaves it at 0, so isSuccess is then true.
     */
    private int errorCode;
    private String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }

    /**
     * errorCode 1 gives isExpired true and isSuccess false; any other non-zero code gives false
     * for both.
     */
    public boolean isExpired() {
        return errorCode == ERROR_SESSION_EXPIRED;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
