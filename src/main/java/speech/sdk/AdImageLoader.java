/*
 * Downloads ad images through the shared Volley queue and caches each one as a PNG under
 * companion/AD/ on external storage, named by the ad's hashCode. cacheImages walks a list on a new
 * background thread. For each ad, cacheImage skips any whose file already exists and otherwise
 * queues an ImageRequest, and the success callback writes the bitmap to disk. isCached, saveBitmap
 * and getCachePath each build the same path on their own, so a change to the naming must be made
 * in all three.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.os.Environment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AdImageLoader {

    public static void cacheImages(final List<PopAd> images) {
        // The lock only covers starting the thread; the downloads themselves run outside it.
        synchronized ("ImageLoadUtil") {
            if (images != null) {
                // The work runs off the caller's thread, and a null list does nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (PopAd img : images) {
                            cacheImage(img);
                        }
                    }
                }).start();
            }
        }
    }

    public static void cacheImage(final PopAd img) {
        // An image whose file is already saved causes no network request.
        if (!isCached(img)) {
            Logger.error("ImageLoadUtil", "start load image: " + img.imageUrl);
            // Max width and height of 0 ask Volley for the image at full size, decoded as
            // ARGB_8888.
            ImageRequest imageRequest = new ImageRequest(
                    img.imageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            saveBitmap(bitmap, img);
                        }
                    }, 0, 0,
                    Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("ImageLoadUtil", "caching image error: " + img.title + " " + img.imageUrl, error);
                        }
                    });
            // The request is queued on AdDataManager's queue, and the bitmap arrives later in
            // onResponse.
            AdDataManager.getInstance().addRequest(imageRequest);
        }
    }

    public static boolean isCached(PopAd img) {
        // With no mounted external storage every image counts as uncached, so cacheImage requests
        // it again each time.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String adDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/AD/";
            // The file name is the ad's decimal hashCode; for example, hashCode -42 gives
            // .../companion/AD/-42.
            String fileName = adDir + String.valueOf(img.hashCode());
            return  new File(fileName).exists();
        }
        return false;
    }

    private static void saveBitmap(Bitmap bitmap, PopAd img) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String adDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/AD/";
            File file = new File(adDir);
            if (!file.exists()){
                file.mkdirs();
            }
            file = new File(file, String.valueOf(img.hashCode()));
            // If createNewFile fails the error is ignored here, and opening the FileOutputStream
            // below then raises an IOException that is logged.
            if (!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    //ignore
                }
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (IOException e) {
                Logger.error("ImageLoadUtil", "bitMap io error", e);
            } finally {
                IoUtils.close(fileOutputStream);
            }
        }
    }

    public  static String getCachePath(PopAd img) {
        // Unlike isCached, this path is built without checking the storage state, so it can name a
        // file that does not exist.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/AD/" + String.valueOf(img.hashCode());
        return  fileName;
    }


}
