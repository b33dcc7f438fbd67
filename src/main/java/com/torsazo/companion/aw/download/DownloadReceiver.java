/*
 * Handles DownloadManager completion broadcasts and installs the finished file as an APK. Only ids
 * stored under "download_key" in the torsazo_aw_download preferences are installed. The file's uri
 * is looked up first; below API 24 a content uri is swapped for the download's local uri. The
 * result is then handed to ApkInstaller.
 */
package com.torsazo.companion.aw.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import speech.sdk.ApkInstaller;
import speech.sdk.IoUtils;
import speech.sdk.Logger2;

public class DownloadReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
      // A missing id extra yields 0, which goes through the same lookup and key check.
      long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
      tryInstallDownloadedApk(context, downloadId);
    }
  }

  private static boolean tryInstallDownloadedApk(Context context, long downloadId) {
    DownloadManager downloadManager =
        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    Uri uri = null;
    Uri apkUri = null;
    Cursor cursor = null;
    try {
      // Any exception in the lookup is logged, and apkUri keeps whatever was last assigned, which
      // may be null.
      uri = downloadManager.getUriForDownloadedFile(downloadId);
      apkUri = uri;
      if (uri != null && uri.getScheme().equals("content")) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        cursor = downloadManager.query(query);
        // If the query returns no row, apkUri stays the content uri even below API 24.
        if (cursor != null && cursor.moveToFirst()) {
          String localUri = cursor
              .getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

          // From API 24 on the content uri is installed as is.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            apkUri = Uri.parse(localUri);
          }
        }
      }
    } catch (Exception e) {
      Logger2.error("DownloadReceiver", "error when getUriForDownloadedFile", e);
    } finally {
      // Runs whether the query succeeded, failed or was never made; cursor may be null here.
      IoUtils.closeQuietly(cursor);
    }
    if (apkUri == null) {
      return false;
    }
    SharedPreferences preferences =
        context.getSharedPreferences("torsazo_aw_download", Context.MODE_PRIVATE);
    Set<String> keys =
        preferences.getStringSet("download_key", new HashSet<>());
    // Ids are stored as decimal strings, so id 42 must appear as "42". An unrecorded id returns
    // false and installs nothing.
    if (!keys.contains(downloadId + "")) {
      return false;
    }
    Logger2.info("DownloadReceiver",
        "install the apk, uri: " + uri + ", apkUri: " + apkUri);
    ApkInstaller.install(apkUri, context);
    // onReceive ignores this return value.
    return true;
  }
}
