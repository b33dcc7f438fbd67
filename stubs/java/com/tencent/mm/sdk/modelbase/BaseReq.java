package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * STAND-IN for the WeChat open SDK (libammsdk.jar, old package com.tencent.mm.sdk; not served
 * under these names): a request to WeChat, written into the Bundle that carries it.
 */
public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
    }
}
