package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** STAND-IN for the WeChat open SDK (old package com.tencent.mm.sdk): a web page by its URL. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxwebpageobject_webpageUrl", webpageUrl);
    }
}
