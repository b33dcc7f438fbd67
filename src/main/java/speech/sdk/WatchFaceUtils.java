/*
 * Static helpers for watch face pictures and identity. saveWatchFacePic decodes received image
 * bytes and stores them as PNG files in a folder under the app's external Downloads directory. Two
 * checks classify a watch face by the package name of its component.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.torsazo.wear.watchface.WatchFaceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WatchFaceUtils {
    public static String getPicDirectory(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+ "/watchface_pic/";
    }

    /**
     * Returns without doing anything on null or undecodable data, and never overwrites an existing
     * file: if a file of that name exists, the new picture is dropped. Write failures are only
     * printed, and the caller is not told.
     */
    public static void saveWatchFacePic(Context context, String fileName, byte[] picData) {

        if (picData == null) {
            return;
        }

        Bitmap bitmap = decodeBitmap(picData);
        if (bitmap == null) {
            return;
        }

        String picDir = getPicDirectory(context);

        File dirFile = new File(picDir);

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        File picFile = new File(picDir + fileName);

        // an already saved picture is kept as it is
        if (picFile.exists()) {
            return;
        }

        try {
            picFile.createNewFile();
        } catch (IOException e) {
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(picFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // The image is re-encoded instead of writing the received bytes. Because PNG is lossless,
        // the encoder ignores the quality value 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

        try {
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap decodeBitmap(byte[] datas) {
        Bitmap bitmap = null;

        // Empty input skips decoding and returns null, and BitmapFactory also returns null for
        // bytes it cannot decode. A null array would throw here, so saveWatchFacePic checks for
        // null first.
        if (datas.length != 0)
            bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
        return bitmap;
    }

    public static boolean isKnownWatchFace(WatchFaceInfo info) {
        // A missing component name leaves the package name empty. An empty name matches none of
        // the names or the prefix, so the result is false.
        String packageName = "";
        if (info.mComponentName != null) {
            packageName = info.mComponentName.getPackageName();
        }
        return "com.motorola.targetnotif".equals(packageName) ||
                "com.lge.wearable.clock".equals(packageName) ||
                "com.ustwo.ustwowatchfaces".equals(packageName) ||
                "com.example.android.wearable.photoswatchface".equals(packageName) ||
                packageName.startsWith("com.torsazo");
    }

    /**
     * True for every package except the one fixed name; componentName must not be null.
     */
    public static boolean isNotIosWatchFace(ComponentName componentName) {
        return !"com.torsazo.ticwear.watchface.ios".equals(componentName.getPackageName());
    }
}
