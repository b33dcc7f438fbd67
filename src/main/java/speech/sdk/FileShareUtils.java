/*
 * Helpers for file names and MIME types, and for sharing files to other apps through a send
 * intent. shareFiles turns each file into a URI suited to the SDK level and merges their MIME
 * types through getMimeType. It then starts a single or multiple send. recorderDir is the folder
 * that the voice recorder loader saves into.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.torsazo.companion.utils.MimeTypes;
import com.torsazo.companion.utils.TicwearFileProvider;

import java.io.File;
import java.util.ArrayList;

public class FileShareUtils {
    /**
     * Computed once when the class loads, from the external storage root plus "/voice_recorder".
     */
    public static final String recorderDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice_recorder").getAbsolutePath();

    /**
     * Requires dot > 0, so a name like ".bashrc" has no extension. The result keeps the dot:
     * "a.b.mp3" gives ".mp3".
     */
    public static String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return (dot > 0) ? filename.substring(dot) : "";
    }

    /**
     * Strips only the last extension: "a.b.mp3" gives "a.b". A leading-dot name is returned whole.
     */
    public static String removeExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return (dot > 0) ? filename.substring(0, dot) : filename;
    }

    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot == -1) {
            return "*/*";
        }
        String mime = MimeTypes.fromExtension(path.substring(dot + 1, path.length()).toLowerCase());
        if (path.substring(dot + 1, path.length()).toLowerCase().equals("mtz")) {
            mime = "application/miui-mtz";
        }
        if (mime == null) {
            mime = "*/*";
        }
        return mime;
    }

    public static void shareFiles(Context context, ArrayList<File> files) {
        if (!files.isEmpty()) {
            ArrayList<Uri> uris = new ArrayList<>();
            String mimeType = null;
            for (File file : files) {
                // Below Android N the URI is a plain file URI. From N on it is a content URI from
                // the FileProvider authority, which needs the read-grant flag set below.
                uris.add(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) : FileProvider.getUriForFile(context, TicwearFileProvider.getAuthority(context), file));
                String fileType = getMimeType(file.getAbsolutePath());
                if (mimeType == null) {
                    mimeType = fileType;
                } else {
                    if (!mimeType.endsWith(fileType)) {
                        mimeType = "*/*";
                    }
                }
            }
            Intent shareIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // One file is sent with a single stream extra, and more files use a list extra. An
            // empty list starts nothing.
            if (files.size() == 1) {
                shareIntent.setAction("android.intent.action.SEND");
                shareIntent.putExtra("android.intent.extra.STREAM", (Parcelable) uris.get(0));
            } else {
                shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
                shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
            }
            shareIntent.setType(mimeType);
            context.startActivity(shareIntent);
        }
    }
}
