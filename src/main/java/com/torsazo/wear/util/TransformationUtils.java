package com.torsazo.wear.util;

import android.graphics.Bitmap;

/**
 * Shrinks the bitmaps sent to the watch to the size of its screen.
 */
public class TransformationUtils {

    /** Scales the bitmap down, keeping its ratio, until its longer side is at most size. */
    public static Bitmap fitToSize(int size, Bitmap bitmap) {
        return scaleDownBitmap(bitmap, size, size);
    }

    /** Scales the bitmap down, keeping its ratio, to fit in maxWidth x maxHeight; never up. */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
