package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * STAND-IN for the WeChat open SDK (old package com.tencent.mm.sdk): WeChat's answer to a request,
 * read from the Bundle of the intent WeChat returns with.
 */
public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
    }
}
