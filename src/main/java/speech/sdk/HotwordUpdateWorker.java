/*
 * Checks a remote update service for a newer hotword model of one update type, downloads it into
 * the cache directory, verifies its MD5 and announces the verified file with a local broadcast.
 * Control runs start, then an async check request, then onUpdateInfo, then downloadUpdate, then
 * onDownloadFinished, with each network step running on OkHttp callback threads. The shared
 * downloadCall field marks a running check or download: start refuses to begin while it is
 * non-null, and clearCallTask resets it on the main thread. Failures at each stage are logged and
 * reported as tracking events instead of being thrown to the caller.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsazo.android.common.ota.UpdateInfo;
import com.torsazo.log.CommonTrack;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HotwordUpdateWorker implements ModelUpdateListener {

    /**
     * Selects which model is checked and replaced; it also goes into the request URL, the temp
     * file name, the broadcast extras and every log prefix.
     */
    private final String updateType;

    /**
     * Holds the application context, so the worker does not keep the caller's own context alive.
     */
    private Context context;

    /**
     * Non-null while a check or download request is in flight. It is volatile because start and
     * cancel read it on the caller's thread while clearCallTask writes it on the main thread.
     */
    private volatile Call downloadCall;

    /**
     * Bound to the main looper so that every reset of downloadCall done by clearCallTask runs on
     * one thread.
     */
    private Handler mainHandler;

    private static final String TAG = "HotwordUpdateWkr";

    public HotwordUpdateWorker(Context context, String from) {
        this.context = context.getApplicationContext();
        this.updateType = from;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start() {
        Logger.debug(TAG, "startCheckUpdate "  + logTag());
        // Only one check or download runs at a time; a second start while one is pending does
        // nothing.
        if (downloadCall != null) {
            Logger.debug(TAG, logTag() + "Has a task running, abort update");
            return;
        }
        HotwordUpdateConfig updateConfig = DeviceConfig.getEngine();
        // An invalid config (for example autoUpdate switched off) ends the check before any
        // request is made, and downloadCall stays null.
        if (!isConfigValid(updateConfig)) {
            Logger.info(TAG, logTag() + "updateConfig is not valid, abort check. %s", updateConfig);
            return;
        }
        HttpUrl url = buildUpdateUrl(context, updateConfig);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // Stored before enqueue so that cancel can stop the check and a concurrent start sees it
        // as running.
        downloadCall = HttpClientHolder.getInstance().newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.info(TAG, logTag() + "check update failed, request = " + request, e);
                CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
                if (builderFactory != null) {
                    builderFactory.simple().key("update_receive_failed")
                            .category("failed_on_network_job")
                            .track();
                }
                clearCallTask();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.debug(TAG, "CheckUpdate" + logTag() + " on response: " + response);
                if (response.body() != null) {
                    // The body is read fully as a string because it must be parsed as one JSON
                    // object.
                    String body = response.body().string();
                    Logger.debug(TAG, logTag() + "body " + body);
                    try {
                        UpdateInfo info = UpdateInfo.parseFromJSONObject(new JSONObject(body));
                        // On success the check call is not cleared here; onUpdateInfo either
                        // clears it or replaces downloadCall with the download call.
                        onUpdateInfo(info);
                    } catch (JSONException e) {
                        Logger.error(TAG, logTag() + "parse update info failed");
                        CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
                        if (builderFactory != null) {
                            builderFactory.simple().key("update_receive_failed")
                                    .category("failed_on_json")
                                    .track();
                        }
                        clearCallTask();
                    }
                    // Closed after parsing; the string has already been read, so this only
                    // releases the connection.
                    response.body().close();
                }
            }
        });
    }

    @Override
    public void cancel() {
        Logger.debug(TAG, logTag() + "cancelJob");
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
    }

    public void downloadUpdate(String url, final String md5, final long version) {
        Logger.info(TAG, logTag() + "downloadUpdate : %s ,%s ,%d ", url, md5, version);
        // An empty URL or MD5 returns early without changing downloadCall, since the file could
        // not be verified anyway.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            return;
        }
        final Request request = new Request.Builder()
                .url(HttpUrl.parse(url))
                .get()
                .build();
        // Overwrites the check call when called from onUpdateInfo, so the download becomes the
        // running task that start and cancel see.
        downloadCall = HttpClientHolder.getInstance().newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.debug(TAG, logTag() + " downloadUpdate failed " + request, e);
                CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
                if (builderFactory != null) {
                    builderFactory.simple().key("update_failed")
                            .category("failed_on_network_job")
                            .track();
                }
                clearCallTask();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.debug(TAG, "Download" + logTag() + " request onResponse : " + response);
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        File root = context.getCacheDir();
                        // The name combines the update type with the current time in milliseconds,
                        // so a later download does not reuse an older file name.
                        File temp = new File(root, "hot_update_hotword_" + updateType + "_" + System.currentTimeMillis());
                        FileOutputStream fos = null;
                        try {
                            // The inner finally closes the file stream and the body before
                            // verification, so the MD5 is computed on a complete, flushed file.
                            try {
                                fos = new FileOutputStream(temp);
                                byte[] buff = new byte[1024];
                                int bytesRead = 0;
                                InputStream in = body.byteStream();
                                // Copies the stream in 1024-byte chunks until read returns -1 at
                                // end of stream.
                                while ((bytesRead = in.read(buff)) != -1) {
                                    fos.write(buff, 0, bytesRead);
                                }
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                                if (body != null) {
                                    body.close();
                                }
                            }
                            onDownloadFinished(temp, md5, version);
                        } catch (Throwable e) {
                            temp.delete();
                            Logger.debug(TAG, logTag() + "Download file failed ", e);
                            CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
                            if (builderFactory != null) {
                                builderFactory.simple().key("update_failed")
                                        .category("failed_on_network_job")
                                        .track();
                            }
                        }
                    }
                } else if (response.body() != null) {
                    // A non-success response is not written to disk; its body is only closed to
                    // release the connection.
                    response.body().close();
                }
                // Runs after success, failure and non-success responses alike, so the download
                // call is always cleared when onResponse returns normally.
                clearCallTask();
            }
        });
    }

    /**
     * Compares the expected MD5 with one computed from the downloaded file. On a match it
     * broadcasts the update type and the file's absolute path and leaves the file in place for the
     * receiver; on any mismatch or hashing error it reports the failure and deletes the file.
     */
    public void onDownloadFinished(File downloadFile, String md5, long version) {
        Logger.info(TAG, logTag() + "onDownloadFinished, file = %s, md5 = %s, version = %d",
                downloadFile, md5, version);
        try {
            String downloadMd5 = FileHasher.computeMd5(downloadFile);
            // An exact, case-sensitive string comparison, so both hashes must use the same hex
            // format to match.
            if (md5.equals(downloadMd5)) {
                Intent intent = new Intent("com.torsazo.update.HOTWORD_MODEL");
                intent.putExtra("extra_update_type", updateType);
                intent.putExtra("extra_from_dir", downloadFile.getAbsolutePath());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            } else {
                // A mismatch is thrown so that it shares the catch path below, which tracks the
                // failure and deletes the file.
                throw new FileNotFoundException(logTag() + "download file is not match origin ");
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
            if (builderFactory != null) {
                builderFactory.simple().key("update_failed")
                        .category("failed_on_copy_file_to_place")
                        .track();
            }
            downloadFile.delete();
            Logger.debug(TAG, logTag() + "Handle download file failed", e);
        }
    }

    /**
     * Captures the current call and clears the field on the main thread only if it still holds
     * that same call, so a newer request started in the meantime is not wiped out.
     */
    private void clearCallTask() {
        final Call call = downloadCall;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadCall == call) {
                    downloadCall = null;
                }
            }
        });
    }

    private void onUpdateInfo(@NonNull UpdateInfo info) {
        Logger.debug(TAG, logTag() + "onUpdateInfo : " + info);
        // An empty URL in the reply means there is nothing to download, so the check simply ends.
        if (TextUtils.isEmpty(info.url)) {
            clearCallTask();
            return;
        }
        String localMd5 = null;
        // If the current model cannot be hashed, localMd5 stays null and the update is downloaded
        // anyway.
        try {
            String currentModel = HotwordModelManager.getInstance().getModelPath(context, updateType);
            localMd5 = FileHasher.computeMd5(new File(currentModel));
        } catch (NoSuchAlgorithmException | IOException e) {
            Logger.debug(TAG, "Cal md5 failed ", e);
        }
        // Matching hashes mean the device already holds the offered model, so no download is
        // started.
        if (!TextUtils.isEmpty(localMd5) && localMd5.equals(info.md5)) {
            clearCallTask();
            Logger.info(TAG, logTag() + "Same version %s, abort to update", localMd5);
            return;
        }

        CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
        if (builderFactory != null) {
            builderFactory.simple().key("update_receive")
                    .track();
        }
        // The update's number field is passed on as the version, which is only logged further
        // down.
        downloadUpdate(info.url, info.md5, info.number);
    }

    /**
     * Requires a non-null config with autoUpdate on and a non-empty appName and uid; version and
     * model are passed to the URL without any check.
     */
    private boolean isConfigValid(HotwordUpdateConfig updateConfig) {
        return !(updateConfig == null ||
                !updateConfig.autoUpdate ||
                TextUtils.isEmpty(updateConfig.appName) ||
                TextUtils.isEmpty(updateConfig.uid));
    }

    /**
     * For update type "abc" this returns " [abc] ", with spaces on both sides so it can be pasted
     * into log text.
     */
    private String logTag() {
        return " [" + updateType + "] ";
    }

    private HttpUrl buildUpdateUrl(Context context, HotwordUpdateConfig config) {
        return UpdateUrlBuilder.buildLatestUrl(context,
                config.appName, updateType,
                config.version, config.model,
                config.uid);
    }
}
