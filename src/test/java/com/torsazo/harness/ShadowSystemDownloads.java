package com.torsazo.harness;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * DownloadManager.enqueue as Android does it: a new download is pending until the system's
 * download service moves it on (Robolectric's shadow leaves its status 0). The test plays that
 * service: it sets the status and sizes, writes the file and sends ACTION_DOWNLOAD_COMPLETE.
 * Ids start at 1, as Android's do (the shadow's start at 0, which the code reads as no download).
 * A download's local file name is its destination's path, as Android reports it (the shadow's
 * is a placeholder text).
 */
@Implements(DownloadManager.class)
public class ShadowSystemDownloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        if (ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter") < 0) {
            ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        }
        long id = super.enqueue(request);
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public String getString(int column) {
                if (column != getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                    return super.getString(column);
                }
                Uri destination = ((ShadowRequest) Shadow.extract(
                        getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID))))).getDestination();
                return destination == null ? null : destination.getPath();
            }
        };
    }
}
