package com.torsazo.harness;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * DownloadManager.enqueue as Android does it: a new download is pending until the system's
 * download service moves it on (Robolectric's shadow leaves its status 0). The host plays that
 * service (complete): it fetches the file to its destination, sets the status and sizes and sends
 * ACTION_DOWNLOAD_COMPLETE; the start command runs it for the pending downloads after each step,
 * a test when it chooses.
 * Ids start at 1, as Android's do (the shadow's start at 0, which the code reads as no download).
 * A download's local file name is its destination's path, as Android reports it (the shadow's
 * is a placeholder text); a destination that names a folder, not a file, gets a free file name
 * in that folder from the URL's last segment, as Android's download service gives it.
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

    /** The system's download service: each pending download fetched and completed. */
    public static void completePending(Context context) throws IOException {
        Map<Long, DownloadManager.Request> requests =
                ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        for (long id : new ArrayList<>(requests.keySet())) {
            if (((ShadowRequest) Shadow.extract(requests.get(id))).getStatus() == DownloadManager.STATUS_PENDING) {
                complete(context, id);
            }
        }
    }

    /** The system's download service for one download: the file fetched to its destination, then completion. */
    public static void complete(Context context, long id) throws IOException {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        ShadowRequest download = Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
        String file;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            cursor.moveToFirst();
            file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        }
        if (new File(file).isDirectory()) {
            file = freeName(new File(file), download.getUri().getLastPathSegment()).getPath();
            ((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id).setDestinationUri(Uri.fromFile(new File(file)));
        }
        long size;
        try (InputStream in = new URL(download.getUri().toString()).openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            size = in.transferTo(out);
        }
        download.setTotalSize(size);
        download.setBytesSoFar(size);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** name (or "downloadfile") in folder, with -1, -2... before its extension while that file exists. */
    private static File freeName(File folder, String name) {
        name = name == null || name.isEmpty() ? "downloadfile" : name;
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File free = new File(folder, name);
        for (int n = 1; free.exists(); n++) {
            free = new File(folder, name.substring(0, dot) + "-" + n + name.substring(dot));
        }
        return free;
    }
}
