/*
 * Works in two steps. doInBackground writes the first bitmap to a new time-stamped PNG on a worker
 * thread. onPostExecute, on the main thread, turns the file into a content URI and starts a
 * chooser. A failed save returns null, and the task then ends with no chooser.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.torsazo.companion.utils.TicwearFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a share image (a captured health page) as a PNG under external storage's Pictures/Share,
 * then offers it to the apps that take an image (ACTION_SEND through the app's file provider).
 */
public class ShareImageTask extends AsyncTask<Bitmap, Void, File> {
    private static final String TAG = "health.share";
    private final Context context;

    public ShareImageTask(Context context) {
        // The task keeps the application context, not an activity, which is why the chooser below
        // needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @Override
    protected File doInBackground(Bitmap... bitmaps) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Share");
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
        // The result of mkdirs is not checked; a missing folder shows up instead as an IOException
        // when the stream below opens.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Only the first bitmap is used, and PNG is lossless, so the quality value of 100 has
            // no effect.
            bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Logger.warn(TAG, "Cannot save the share image %s", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            return;
        }
        // The provider's content URI plus the read-grant flag let the receiving app read the file
        // through the provider.
        Uri uri = TicwearFileProvider.getUriForFile(context, TicwearFileProvider.getAuthority(context), file);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
