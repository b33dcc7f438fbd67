package com.sina.weibo.sdk.api.share;

/**
 * STAND-IN for the Weibo SDK (not served): Weibo's answer to a share, errCode 0 on success.
 */
public class BaseResponse {
    public int errCode;
    public String errMsg;
}
