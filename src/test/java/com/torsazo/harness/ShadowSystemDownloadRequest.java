package com.torsazo.harness;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * DownloadManager.Request.setDestinationInExternalPublicDir as Android does it for an app that
 * targets API 28 (legacy shared storage): the public folder is made if missing and the download
 * goes there. Robolectric's shadow refuses any folder but the standard ones, as for API 29+.
 */
@Implements(DownloadManager.Request.class)
public class ShadowSystemDownloadRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        }
        return request.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
    }
}
