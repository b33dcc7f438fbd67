package com.torsazo.companion;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;

import speech.sdk.ImageLoader;
import speech.sdk.ImageModule;
import speech.sdk.ImageOptionsBuilder;

/**
 * Image module that only sets the decode format; it registers no extra components.
 */
public class GlideConfiguration implements ImageModule {

    @Override
    public void applyOptions(Context context, ImageOptionsBuilder builder) {
        // Asks for ARGB_8888 bitmaps, four bytes per pixel, which keeps alpha and full colour
        // depth.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, ImageLoader loader) {
        // do nothing
    }
}
