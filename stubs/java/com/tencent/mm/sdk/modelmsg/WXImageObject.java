package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** STAND-IN for the WeChat open SDK (old package com.tencent.mm.sdk): an image by its file path. */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wximageobject_imagePath", imagePath);
    }
}
