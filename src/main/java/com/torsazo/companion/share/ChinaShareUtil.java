package com.torsazo.companion.share;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

/**
 * What the WeChat, Weibo and QQ shares have in common: the image they send must be given, and a
 * page's thumbnail goes as a small JPEG.
 */
public class ChinaShareUtil {
    private static final int THUMB_SIZE = 120;

    /** A share that has nothing to send. */
    public static class ShareException extends Exception {
        public ShareException(String message) {
            super(message);
        }
    }

    public static void checkImage(String image) throws ShareException {
        if (TextUtils.isEmpty(image)) {
            throw new ShareException("no image to share");
        }
    }

    /** The thumbnail of a page, or null without a picture. */
    public static byte[] thumbData(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
