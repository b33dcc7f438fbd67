/*
 * Builds a cold RxJava stream. On each subscription, on an io thread, it walks the folder tree
 * with collect and, unless rescan is set, drops the paths that knownFiles reads from the media
 * store. The rest go to MediaScannerConnection.scanFile in one call. From then on the scanner's
 * callbacks drive the stream: each one emits a Status, and a shared countdown completes the stream
 * after the last callback. Emissions are moved onto the caller's scheduler.
 */
package speech.sdk;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Scans a folder tree for files of a MIME type (such as "audio/*") and hands them to the media
 * scanner, so the media store lists them. Each file scanned is reported as a Status; the stream
 * completes when all are done. Without rescan, files the media store already holds are skipped.
 */
public class ScanStatusSource {

    /**
     * One scanner callback, holding the scanned path and the content Uri that Android's scanner
     * gave it; the scanner passes a null Uri when a scan failed.
     */
    public static class Status {
        public final String path;
        public final Uri uri;

        public Status(String path, Uri uri) {
            this.path = path;
            this.uri = uri;
        }
    }

    /**
     * Nothing is scanned by calling scan alone; the work runs once for each subscription.
     */
    public Observable<Status> scan(final Context context, final File root, final String mimeType,
                                   final boolean rescan, Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Status>() {
            @Override
            public void call(final Subscriber<? super Status> subscriber) {
                List<String> files = new ArrayList<>();
                collect(root, mimeType, files);
                if (!rescan) {
                    // removeAll compares whole strings, so a file is skipped only when the media
                    // store's DATA column holds exactly the same absolute path.
                    files.removeAll(knownFiles(context));
                }
                // With no files there would be no callback, and the countdown below could never
                // reach zero, so the stream completes here instead.
                if (files.isEmpty()) {
                    subscriber.onCompleted();
                    return;
                }
                // A one-element array lets the anonymous listener decrement it, and each decrement
                // holds the array's lock because callbacks may come on another thread. For
                // example, three files start it at 3, and the third callback takes it to 0 and
                // completes the stream.
                final int[] left = {files.size()};
                MediaScannerConnection.scanFile(context, files.toArray(new String[0]), null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                subscriber.onNext(new Status(path, uri));
                                synchronized (left) {
                                    if (--left[0] == 0) {
                                        subscriber.onCompleted();
                                    }
                                }
                            }
                        });
            }
        }).subscribeOn(Schedulers.io()).observeOn(scheduler);
    }

    private static void collect(File dir, String mimeType, List<String> out) {
        // listFiles returns null for an unreadable folder or a path that is not a folder, which
        // ends that branch quietly.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        String prefix = mimeType.endsWith("/*") ? mimeType.substring(0, mimeType.length() - 1) : mimeType;
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, mimeType, out);
            } else {
                // The extension is taken from the file URI; a file whose extension maps to no MIME
                // type gets a null type and is skipped by the check below.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(child).toString());
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                if (type != null && (type.equals(mimeType) || type.startsWith(prefix))) {
                    out.add(child.getAbsolutePath());
                }
            }
        }
    }

    private static List<String> knownFiles(Context context) {
        List<String> known = new ArrayList<>();
        // Reads the DATA path of every row in the external files table, whatever its type, so the
        // list grows with the whole media store.
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                known.add(cursor.getString(0));
            }
            cursor.close();
        }
        return known;
    }
}
