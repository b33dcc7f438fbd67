package mms;

import android.content.Context;

import java.io.File;

/**
 * The image the share sheet sends when it is given no other: one file in the app's cache.
 */
public class ShareFileUtils {
    public static File getShareImageFile(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "share_image.jpg");
    }
}
