/*
 * Bitmap helpers with no shared state. The two sampled decoders make a bounds-only pass, pick a
 * power-of-two sample size with calculateInSampleSize, then decode again. The rest turn drawables
 * and views into bitmaps or reshape a bitmap for the watch; drawableToBitmap can hand back a
 * drawable's own bitmap instead of a new one.
 */
package com.torsazo.wear.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Bitmap helpers: sampled decoding, drawable and view snapshots, round crops.
 */
public class ImageUtils {

    /** Side of the contact head sent to the watch. */
    private static final int WATCH_HEAD_SIZE = 96;

    /**
     * Doubles while both halved sides still reach the request: 4000×3000 with a request of
     * 1000×750 goes 1, 2, 4 and stops because 4000/8 is below 1000, so both sides stay at or above
     * the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels;
        // calculateInSampleSize needs those sizes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The same two passes as for a resource, reading the file twice.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn into a new one. Null for
     * a null drawable or one without size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The drawable's own bitmap is returned, not a copy, so drawing on it changes the
        // drawable; a BitmapDrawable without a bitmap falls through to drawing.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return createBitmapFromDrawable(drawable);
    }

    public static Bitmap createBitmapFromDrawable(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colours, report -1 and give null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, which stay set after this call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The largest centred circle of the bitmap, outside it transparent. Null stays null.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as a mask; SRC_IN then keeps bitmap pixels only where the
        // circle is opaque.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centre crop: a 200×100 bitmap gives size 100, left 50 and top 0.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
                new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The view as it is drawn now; null when it has no size yet.
     */
    public static Bitmap getBitmapFromView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap matches the view's pixel size, and the view is drawn with its current layout.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A contact photo scaled to the watch's head size.
     */
    public static Bitmap compressForWatchHead(Bitmap photo) {
        if (photo == null) {
            return null;
        }
        // Both sides become 96 whatever the aspect ratio, so a non-square photo is stretched;
        // filtering smooths the scaling.
        return Bitmap.createScaledBitmap(photo, WATCH_HEAD_SIZE, WATCH_HEAD_SIZE, true);
    }
}
