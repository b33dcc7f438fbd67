package speech.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns the camera frame that held the QR code into the blurred backdrop of the setup screens.
 */
public class QrImageUtils {
    private static final int SCALE = 16;

    /** A blurred copy at the screen's width (scaled down, then up with filtering), or null. */
    public static Bitmap processBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return null;
        }
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / SCALE),
                Math.max(1, bitmap.getHeight() / SCALE), true);
        return Bitmap.createScaledBitmap(small, width, height, true);
    }
}
