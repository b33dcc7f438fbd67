/*
 * Checks a server for a newer app build, downloads it through DownloadManager, and launches the
 * package installer once the file's MD5 matches. requestUpdate fetches and parses the server JSON
 * on a worker thread into the shared updateResponse field. It reduces the outcome to an integer
 * status and posts it to the main thread, where the status either offers a pop-up task or goes to
 * the registered UpdateCallback. startDownload, the completion receiver and installApk all read
 * that same field, so a check must have succeeded before a download or install. The expected MD5
 * is stored as the download's description and, after download, becomes the APK's file name under
 * the APK directory.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.ota.UpdateResponse;
import com.torsazo.companion.setting.CompanionSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class UpdateChecker {

    /**
     * Filled in order with platform, channel, device id and current version code. Locale.US keeps
     * the version number in ASCII digits.
     */
    final private static String UPDATE_CHECK_URL = "https://updates.example/api/latest.json?app=%s&channel=%s&uid=%s&curversion=%d";
    final private static String UPDATE_INFO_SAVE = "update_info";
    final private static String CHECK_TIME_KEY = "last_check_time";
    /**
     * Relative to external storage. It serves both as the DownloadManager destination directory
     * and as the place where renamed APK files are looked up.
     */
    final private static String APK_HOME_DIR = "Download/.companion/apk";
    final private static String TAG = "AppUpdateAgent";

    /**
     * Written by the check thread and read on the main thread, in the completion receiver and in
     * installApk. It keeps its previous value when the request throws before parsing.
     */
    private UpdateResponse updateResponse;
    /**
     * Set when a download is enqueued and cleared only when the completion broadcast for
     * downloadId arrives. While set, startDownload returns early.
     */
    private boolean downloading;
    private UpdateCallback callback;
    private long downloadId;
    private BroadcastReceiver downloadReceiver;
    private final Context context;

    /**
     * Only the application context is kept, as the constructor shows, so the static instance holds
     * no Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static UpdateChecker instance;

    /**
     * The first caller's context creates the instance; context arguments on later calls are
     * ignored.
     */
    public static synchronized UpdateChecker getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateChecker(context);
        }
        return instance;
    }

    private UpdateChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs only for non-oversea builds or build type 2, and at most once per 24 hours. The time is
     * saved before the request, so a failed request still waits a full day.
     */
    public void checkForUpdate() {
        if (!AppChecker.isOverseaBuild(context) || AppChecker.getBuildType(context) == 2) {
            long lastCheckTime = getLastCheckTime();
            long now = System.currentTimeMillis();
            // 距离上次检测已超过1天
            if ((now - lastCheckTime) > 24 * 60 * 60 * 1000) {
                saveLastCheckTime(now);
                // 自动进入更新弹窗
                requestUpdate(true);
            }
        }
    }

    /**
     * 手动进行检查更新
     */
    public void requestUpdateWithCallback() {
        // Unlike the automatic path, this reports to the callback and leaves the stored check time
        // unchanged.
        requestUpdate(false);
    }

    /**
     * popUp selects where the result goes: true offers an UPDATE pop-up task, false calls the
     * callback.
     */
    public void requestUpdate(final boolean popUp) {
        new Thread() {
            @Override
            public void run() {
                // Status codes set below: 0 newer build on Wi-Fi, 1 no newer build or bad JSON, 2
                // newer build without Wi-Fi, 3 I/O error, 4 no network, 5 same MD5 already in
                // DownloadManager, 6 matching APK already on disk, 7 no DownloadManager.
                int status = 0;
                if (NetworkUtils.isNetworkConnected(context)) {
                    int currentCode = 0;
                    String platform = AppChecker.isOverseaBuild(context) ? "mercury_oversea_companion" : "mecury_companion";
                    BufferedReader reader = null;
                    StringBuilder resp = new StringBuilder();
                    HttpURLConnection connection = null;
                    String channel = CompanionSetting.getTicwatchChannel();
                    // Oversea builds always query the alpha channel. Otherwise a main channel is
                    // sent as android and any other channel is sent unchanged.
                    if (AppChecker.isOverseaBuild(context)) {
                        channel = "alpha";
                    } else if ("main".equals(channel)) {
                        channel = "android";
                    }
                    try {
                        // getVersionCode falls back to 1 if the package info cannot be read.
                        currentCode = getVersionCode();
                        URL url = new URL(String.format(Locale.US, UPDATE_CHECK_URL, platform, channel, DeviceIdUtil.getDeviceId(context), currentCode));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        // Lines are joined without separators, which still yields valid JSON text.
                        while ((line = reader.readLine()) != null) {
                            resp.append(line);
                        }
                        updateResponse = JSON.parseObject(resp.toString(), UpdateResponse.class);
                        Logger.info(TAG, "update response: " + resp + ", current number: " + currentCode);
                        // An update needs a non-empty download URL and a server number above the
                        // installed code. For example, installed 120 against number 121 continues
                        // here, while number 120 gives status 1.
                        if (updateResponse != null && !TextUtils.isEmpty(updateResponse.url) && currentCode < updateResponse.number) {
                            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            // The checks run in order, so a verified APK on disk (6) wins over a
                            // queued download (5). Wi-Fi is tested only when neither applies.
                            if (manager == null) {
                                status = 7;
                            } else if (isApkDownloaded(updateResponse.md5)) {
                                status = 6;
                            } else if (isDownloadQueued(manager, updateResponse)) {
                                status = 5;
                            } else {
                                if (!NetworkUtils.isWifiConnected(context)) {
                                    status = 2;
                                } else {
                                    status = 0;
                                }
                            }
                        } else {
                            status = 1;
                        }
                    } catch (IOException e) {
                        Logger.e(TAG, "Error request network - " + e.getMessage());
                        status = 3;
                    } catch (JSONException e) {
                        Logger.e(TAG, "Error parse json - " + e.getMessage());
                        status = 1;
                    } finally {
                        // Running in finally releases the connection and reader after success and
                        // after either caught exception.
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                } else {
                    status = 4;
                }
                final int finalStatus = status;
                // Posting to the main looper makes the pop-up manager and the callback run on the
                // UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info(TAG, "update status = " + finalStatus);
                        if (popUp) {
                            // Only statuses 0, 2 and 6 lead to the pop-up, and only while notices
                            // for that build number have not been turned off with
                            // setNoticeEnabled.
                            if (finalStatus == 0 || finalStatus == 6 || finalStatus == 2) {
                                if (isNoticeEnabled(updateResponse.number)) {
                                    PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.UPDATE);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onUpdateStatus(finalStatus, updateResponse);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Starts PushAdActivity as a new task with type 2, the status and the response as extras.
     * NEW_TASK is required because context is the application context.
     */
    public void notifyUpdateStatus(int status, UpdateResponse updateResponse) {
        Intent intent = new Intent(context, PushAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 2);
        intent.putExtra("status", status);
        intent.putExtra("update_info", updateResponse);
        context.startActivity(intent);
    }

    /**
     * Returns early while a download is active. The URL and MD5 come from the argument, but the
     * title uses the field's version and the receiver renames by the field's MD5. The argument is
     * therefore expected to be the response from the last check.
     */
    public void startDownload(final UpdateResponse updateResponse) {
        if (downloading) {
            Logger.info(TAG, "Already have a downloading task.");
            return;
        }
        deleteOldApk();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateResponse.url));
        request.setTitle(AppChecker.getAppName(context) + "-" + this.updateResponse.version);
        // An empty file name leaves the downloaded file's name to DownloadManager. The completion
        // receiver later renames it to the MD5 name.
        request.setDestinationInExternalPublicDir(APK_HOME_DIR, "");
        // 把apk的ｍd5设置到描述中
        request.setDescription(updateResponse.md5);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        // 提示GZIP
        request.addRequestHeader("Accept-Encoding", "gzip");
        // enqueue returns the new download id. Only a positive id marks the download active and
        // registers the completion receiver.
        downloadId = downloadManager.enqueue(request);
        if (downloadId > 0) {
            downloading = true;
            registerDownloadReceiver();
        }
    }

    /**
     * Deletes the APK directory path only when it exists as a plain file. A real directory and the
     * APKs in it are left alone.
     */
    private void deleteOldApk() {
        String old = APK_HOME_DIR;
        File oldDir = Environment.getExternalStoragePublicDirectory(old);
        if (oldDir.exists() && oldDir.isFile()) {
            oldDir.delete();
        }
    }

    /**
     * Installs only when the file named after the expected MD5 exists and its computed MD5 equals
     * that value exactly. Every other outcome is only logged.
     */
    public void installApk() {
        if (updateResponse == null || TextUtils.isEmpty(updateResponse.md5)) {
            Logger.d(TAG, "Update response is null.");
            return;
        }
        File apk = getApkFile(updateResponse.md5);
        if (apk.exists()) {
            try {
                String md5 = FileHasher.md5(apk);
                if (updateResponse.md5.equals(md5)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file URI with the package-archive MIME type is what opens the system
                    // installer.
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Logger.d(TAG, "Md5 checksum not the same, install failure.");
                }
            } catch (NoSuchAlgorithmException | IOException e) {
                Logger.e(TAG, "error when caculate md5 checksum");
            }
        } else {
            Logger.d(TAG, "Apk not exists, install fail.");
        }
    }

    /**
     * True only when the MD5-named file exists and hashes to the same MD5. An empty MD5, a missing
     * file or a hashing error all give false.
     */
    private boolean isApkDownloaded(String md5) {
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        File apkFile = getApkFile(md5);
        if (apkFile.exists()) {
            try {
                String fileMd5 = FileHasher.md5(apkFile);
                return fileMd5.equals(md5);
            } catch (NoSuchAlgorithmException | IOException e) {
                Logger.d(TAG, "Error when caculate md5 checksum, " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Scans every entry the unfiltered query returns, whatever its state, comparing each
     * description with the expected MD5 that startDownload stored there. Completed entries are
     * normally gone because the receiver removes them. The cursor is closed before returning.
     */
    private boolean isDownloadQueued(DownloadManager manager, UpdateResponse updateInfo) {
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = manager.query(query);
        boolean queued = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String md5 = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION));
                if (updateInfo.md5.equals(md5)) {
                    queued = true;
                    break;
                }
            }
            cursor.close();
        }
        return queued;
    }


    /**
     * Creates the directory when missing so that callers can build file paths under it.
     */
    private String getApkDirectory() {
        File file = new File(Environment.getExternalStorageDirectory(), APK_HOME_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * The file name is the MD5 string followed by .apk.
     */
    private File getApkFile(String md5) {
        return new File(getApkDirectory(), md5 + ".apk");
    }

    /**
     * Builds the receiver only if none exists, then registers it for the download-complete
     * broadcast.
     */
    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.info(TAG, "DownloadComplete");
                    final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Download-complete is broadcast for any finished download, so events carrying
                    // other ids are ignored.
                    if (downloadId == UpdateChecker.this.downloadId) {
                        UpdateChecker.this.downloading = false;
                        // Clearing the flag and unregistering happen before the follow-up work, so
                        // startDownload accepts a new download immediately.
                        unregisterDownloadReceiver();
                        // The query, rename, hashing and install launch run on a worker thread so
                        // file I/O stays off the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                DownloadManager manager = (DownloadManager) UpdateChecker.this.context
                                        .getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                Cursor cursor = manager.query(query);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        int status = cursor
                                                .getInt(cursor
                                                        .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                        // Only a successful download is renamed and installed.
                                        // Either way, the entry is removed from DownloadManager
                                        // afterwards.
                                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            String fileName = cursor
                                                    .getString(cursor
                                                            .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
                                            File origin = new File(fileName);
                                            File renameFile = getApkFile(updateResponse.md5);
                                            // Renaming first moves the file out of the path that
                                            // manager.remove below would delete.
                                            origin.renameTo(renameFile);
                                            installApk();
                                        }
                                    }
                                    cursor.close();
                                }
                                manager.remove(downloadId);
                            }
                        }.start();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadReceiver, filter);
    }

    /**
     * Clearing the field makes the next registerDownloadReceiver build a fresh receiver.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * The fallback of 1 means any server build number above 1 counts as newer.
     */
    private int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(TAG, "Error when get version code.", e);
        }
        return 1;
    }

    /**
     * Shares the update_info preferences file with the per-version notice flags.
     */
    private void saveLastCheckTime(long timeInMillis) {
        context.getSharedPreferences(UPDATE_INFO_SAVE, Context.MODE_PRIVATE).edit()
                .putLong(CHECK_TIME_KEY, timeInMillis).apply();
    }

    private long getLastCheckTime() {
        return context.getSharedPreferences(UPDATE_INFO_SAVE, Context.MODE_PRIVATE).getLong(CHECK_TIME_KEY, 0);
    }

    /**
     * Each flag is keyed by the decimal build number; for example, build 121 uses the key 121. An
     * unset flag reads as enabled.
     */
    public void setNoticeEnabled(int versionNumber, boolean value) {
        context.getSharedPreferences(UPDATE_INFO_SAVE,Context.MODE_PRIVATE)
                .edit().putBoolean(String.valueOf(versionNumber), value).apply();
    }

    public boolean isNoticeEnabled(int versionNumber) {
        return context.getSharedPreferences(UPDATE_INFO_SAVE,Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(versionNumber), true);
    }
}
