package com.torsazo.harness;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * MediaScannerConnection.scanFile as Android does it: the system's media scanner reports each
 * file it scanned, with the file's new media store URI, to the caller's listener (Robolectric's
 * shadow only keeps the paths, which getSavedPaths still gives).
 */
@Implements(MediaScannerConnection.class)
public class ShadowSystemMediaScanner extends ShadowMediaScannerConnection {
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (int i = 0; paths != null && callback != null && i < paths.length; i++) {
            callback.onScanCompleted(paths[i], ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++lastId));
        }
    }
}
