/*
 * Glide module whose only option makes image decoding prefer ARGB_8888 bitmaps, keeping full
 * colour and alpha at four bytes per pixel. It registers no extra components.
 */
package com.torsazo.companion;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide loader) {
        // do nothing
    }
}
