/*
 * Turns the given rectangle of an NV21 frame, pixel by pixel, into opaque ARGB colours with BT.601
 * video-range formulas. It builds a bitmap from them and lets Bitmap.compress write the JPEG at
 * the given quality; any other format returns false and writes nothing.
 */
package com.torsazo.harness;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * YuvImage.compressToJpeg as Android's native code does it, for an NV21 frame (a camera preview):
 * the frame's area is turned into colours and written as a JPEG (Robolectric has no native side
 * for it and writes nothing).
 */
@Implements(YuvImage.class)
public class ShadowSystemYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect area, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = image.getYuvData();
        int width = image.getWidth();
        int[] colours = new int[area.width() * area.height()];
        for (int y = 0; y < area.height(); y++) {
            for (int x = 0; x < area.width(); x++) {
                int row = area.top + y;
                int column = area.left + x;
                int luma = (yuv[row * width + column] & 255) - 16;
                // The interleaved V/U plane follows the width*height luma bytes, with one pair for
                // each 2x2 block: for pixel (3,5) it starts at width*height + 2*width + 2, V
                // first, then U.
                int chroma = width * image.getHeight() + (row / 2) * width + (column & ~1);
                int v = (yuv[chroma] & 255) - 128;
                int u = (yuv[chroma + 1] & 255) - 128;
                int r = clamp(1.164f * luma + 1.596f * v);
                int g = clamp(1.164f * luma - 0.813f * v - 0.391f * u);
                int b = clamp(1.164f * luma + 2.018f * u);
                colours[y * area.width() + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(colours, area.width(), area.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds and limits to 0..255: luma byte 235 with neutral chroma gives 1.164*219 = 254.9,
     * which becomes 255.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
