/*
 * Drives over-the-air updates for the companion app and its paired watch. configure builds a query
 * URL and fetches the latest-release JSON on a background task, and the parsed name, channel, MD5,
 * version and download URL stay in this singleton for later steps. For watch updates the raw JSON
 * is relayed through TransmitionClient, and downloadRom queues the package with the system
 * DownloadManager, polls it once per second through the main-thread handler and pushes running,
 * pause, failed and success notices on one message path. A broadcast receiver checks the finished
 * file's MD5 before installPackage either opens an APK installer or sends a zip to the watch as a
 * data asset. The shared state field decides which path the update JSON is sent on, and init must
 * have run before configure or downloadRom, which rely on the context, download manager and
 * preferences it sets.
 */
package com.torsazo.companion.ota;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import speech.sdk.AppContext;
import speech.sdk.FileHasher;
import speech.sdk.TorsazoDataApi;
import speech.sdk.WearableApi;
import speech.sdk.Logger2;
import speech.sdk.UpdateChecker;
import speech.sdk.UpdateCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaUpdateManager {
    private static final String TAG = "OtaUpdateManager";
    /**
     * The UPDATE_STATE_* codes share the int state field: downloads move it through 3 (pending), 2
     * (running), 6 (paused), 4 (verified) and 5 (failed), and a watch configure or a delivered zip
     * resets it to 0.
     */
    public static final int UPDATE_STATE_NONE = 0;
    private static final int UPDATE_STATE_DOWNLOADING = 2;
    public static final int UPDATE_STATE_WEAR_DOWNLOADING = 3;
    public static final int UPDATE_STATE_WEAR_INSTALLING = 7;
    /**
     * MSG_* codes are the what values understood by the handler below; MSG_QUERY_DOWNLOAD_STATUS
     * drives the one-second download poll.
     */
    private final static int MSG_CHECK_UPDATE = 10;
    private final static int MSG_SHOW_ERROR = 11;
    private static final int MSG_SHOW_DOWNLOAD_ERR = 12;
    private static final int MSG_SHOW_INSTALL_ERR = 13;
    public static final int UPDATE_STATE_PUSH_DOWNLOADFAILED = 5;
    public static final int UPDATE_STATE_PUSH_DOWNLOADED = 4;
    private static final int UPDATE_STATE_EXCEPTION = 6;
    private static final int MSG_QUERY_DOWNLOAD_STATUS = 14;
    private Context context;
    private int state = 0;
    /**
     * Private preferences file remembering the last download: key URL holds the download address,
     * and that address string is then itself used as the key of its DownloadManager id.
     */
    public static final String SP_NAME = "otaupdatemanager_sh";
    public static final String URL = "otaupdatemanager_url";
    /**
     * Package of the system download provider; downloadRom checks whether it is disabled and
     * openDownloadSettings opens its app details page.
     */
    public static final String DOWN_LOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";
    /**
     * Relative to the external public storage root; checkDownloadPath and the download request
     * both use it.
     */
    public static final String DOWNLOAD_PATH = "companion/download";

    /**
     * Message paths sent through TransmitionClient: the first two carry the raw update JSON to the
     * watch, the third carries download progress and outcome notices.
     */
    static final String MSG_PATH_TICWATCH = "/ota/ota_update_rep";
    static final String MSG_PATH_TICWATCH_RESULT = "/ota/ota_update_rep_result";
    static final String MSG_PATH_NODE_PUSH = "/ota/ota_download_rep";

    public enum UPDATE_TYPE {
        PHONE,
        WEAR
    }

    /**
     * Set by configure; PHONE makes sendUpdateResponse send nothing, WEAR relays the update JSON.
     */
    private UPDATE_TYPE updateType = UPDATE_TYPE.PHONE;
    private int updateMode;

    private static OtaUpdateManager instance = null;

    private String url;
    private String channel;
    private String app;
    private String appName;
    private String serverChannel;
    /**
     * Filled by parseUpdateInfo from the server JSON; md5 is the value the downloaded file must
     * hash to, and appName, serverChannel and version form the download file name.
     */
    private String md5;
    private String version;
    private int number;
    private String description;
    private String downloadUrl;

    private DownloadManager downloadManager;
    /**
     * Id of the download being tracked; 0 means none, which also makes reportFailed skip the
     * removal step.
     */
    private long downloadId;
    /**
     * Non-null only while a download is being watched; DownloadCompleteReceiver acts on a
     * completion only while this is still set.
     */
    private DownloadCompleteReceiver downloadReceiver;

    private SharedPreferences prefs;

    /**
     * Created lazily on the first call; every later call returns the same object, so its fields
     * persist between update runs.
     */
    public static OtaUpdateManager getInstance() {
        if (instance == null) {
            instance = new OtaUpdateManager();
        }

        return instance;
    }

    private OtaUpdateManager() {
    }


    /**
     * Each field is only set while still null, so the first context passed wins and later calls
     * with another context change nothing.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }

        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        if (prefs == null) {
            prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Bound to the main looper so toasts and the download poll run on the UI thread even when
     * messages come from the update task.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving before init has set a context are dropped.
            if (context == null) return;

            switch (msg.what) {
                case MSG_SHOW_ERROR: {
                    String errorMsg = (String) msg.obj;
                    if (Logger2.isEnabled()) {
                        Toast.makeText(context, "下载失败：" + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case MSG_CHECK_UPDATE: {
                    // obj is the raw JSON string posted by parseUpdateInfo after it parsed without
                    // error.
                    String response = (String) msg.obj;

                    sendUpdateResponse(response);
                    break;
                }

                case MSG_SHOW_DOWNLOAD_ERR:
                    if (Logger2.isEnabled()) {
                        Toast.makeText(context, "下载新版本失败", Toast.LENGTH_SHORT).show();
                    }
                case MSG_SHOW_INSTALL_ERR:
                    if (Logger2.isEnabled()) {
                        Toast.makeText(context, "安装新版本失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Posted by queryDownloadStatus itself, so each delivery may schedule the next
                // one.
                case MSG_QUERY_DOWNLOAD_STATUS:
                    queryDownloadStatus();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs the shared UpdateChecker and reacts in its callback; inside this method the handler
     * parameter hides the handler field, and when given it receives what 1025 before any status
     * handling. Codes 0, 6 and 2 lead to the checker's own dialog when showDialog is true,
     * otherwise to a queued UPDATE pop-up when notices for that build number are enabled; code 2
     * also shows a non-Wi-Fi warning, 1 an up-to-date toast and 7 a timeout toast.
     */
    public void checkUpdate(Handler handler, final boolean showDialog) {
        init(AppContext.getInstance());
        final UpdateChecker checker = UpdateChecker.getInstance(AppContext.getInstance());

        UpdateCallback updateCallback = new UpdateCallback() {
            @Override
            public void onUpdateStatus(int code, final UpdateResponse response) {
                if (handler != null) {
                    handler.sendEmptyMessage(1025);
                }
                switch (code) {
                    case 0:
                    case 6: {
                        if (showDialog) {
                            checker.notifyUpdateStatus(code, response);
                        } else {
                            // Uses the stored context, which the init call above has set if it was
                            // still null.
                            UpdateChecker updateChecker = UpdateChecker.getInstance(context);
                            if (updateChecker.isNoticeEnabled(response.number)) {
                                PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.UPDATE);
                            }
                        }
                        break;
                    }
                    case 1:
                        Toast.makeText(context, R.string.already_update_to_date,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, R.string.update_none_wifi_warning,
                                Toast.LENGTH_SHORT).show();
                        if (showDialog) {
                            checker.notifyUpdateStatus(code, response);
                        } else {
                            UpdateChecker updateChecker = UpdateChecker.getInstance(context);
                            if (updateChecker.isNoticeEnabled(response.number)) {
                                PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.UPDATE);
                            }
                        }

                        break;
                    case 7:
                        Toast.makeText(context,R.string.timeout,Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                // Cleared after every status so the checker does not keep this one-shot callback;
                // the next checkUpdate installs a fresh one.
                checker.setCallback(null);
            }
        };
        checker.setCallback(updateCallback);
        checker.requestUpdateWithCallback();
    }
    /**
     * 配置更新模式、类型
     *
     * @param mode 更新模式
     * @param type 手机或手表
     */
    public void configure(int mode, UPDATE_TYPE type) {
        // Channel comes from CompanionSetting when the app's own info resolves; a null info or a
        // missing package both fall back to "main".
        String UmengChannel = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info == null) {
                UmengChannel = "main";
            } else {
                UmengChannel =CompanionSetting.getTicwatchChannel();
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            UmengChannel = "main";
        }

        // A watch update restarts from UPDATE_STATE_NONE so the JSON that follows goes on the
        // plain update path rather than the result path, unless a download poll changes the state
        // first.
        if (type == UPDATE_TYPE.WEAR) {
            setState(UPDATE_STATE_NONE);
        }

        this.channel = UmengChannel;
        this.updateType = type;
        this.updateMode = mode;

        this.app = "ticwear";

        // For example app ticwear with channel main gives ...latest.json?app=ticwear&channel=main.
        url = "https://ota.example/api/latest.json?app=" + app + "&channel=" + channel;

        // Returns at once; the body arrives later on the main thread through UpdateCheckTask.
        fetchLatestInfo();
    }

    private void fetchLatestInfo() {
        new UpdateCheckTask().execute(url);
    }

    /**
     * doInBackground fetches on a worker thread; onPostExecute runs on the main thread and hands
     * the body to parseUpdateInfo, so the parsed fields are written on the main thread.
     */
    class UpdateCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return fetch(params);
        }

        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        protected String fetch(String... params) {
            return fetchUrl(params[0]);
        }

        protected void handleResult(String result) {
            if (Logger2.isEnabled()) {
                Log.d(TAG, "result:" + result);
            }

            parseUpdateInfo(result);

            super.onPostExecute(result);
        }
    }

    /**
     * Empty or null bodies, including the null fetchUrl returns on errors, are ignored without any
     * message. Every key is required: getString and getInt throw JSONException for a missing key,
     * which becomes a MSG_SHOW_ERROR toast, and fields read before the failing key keep their new
     * values while later ones keep the old.
     */
    private void parseUpdateInfo(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                appName = json.getString("app");
                serverChannel = json.getString("channel");
                md5 = json.getString("md5");
                version = json.getString("version");
                number = json.getInt("number");
                description = json.getString("description");
                downloadUrl = json.getString("url");

                // Only a fully parsed response is relayed; obtainMessage binds the message to
                // handler so sendToTarget delivers it there.
                Message message = handler.obtainMessage(MSG_CHECK_UPDATE);
                message.obj = result;
                message.sendToTarget();
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
                Message message = new Message();
                message.what = MSG_SHOW_ERROR;
                message.obj = e.toString();
                handler.sendMessage(message);
            }
        }
    }


    /**
     * For WEAR, state 2 (running download) or 7 (installing) sends the JSON on the result path and
     * any other state on the plain update path; PHONE sends nothing. A null response only shows a
     * toast when logging is enabled.
     */
    private void sendUpdateResponse(String rep) {
        if (rep != null) {
            if (updateType == UPDATE_TYPE.PHONE) {
            } else if (updateType == UPDATE_TYPE.WEAR) {
                if (state == UPDATE_STATE_DOWNLOADING || state == UPDATE_STATE_WEAR_INSTALLING) {
                    TransmitionClient.getInstance().sendMessage(MSG_PATH_TICWATCH_RESULT, rep);
                } else {
                    TransmitionClient.getInstance().sendMessage(MSG_PATH_TICWATCH, rep);
                }
                if (Logger2.isEnabled()) {
                    Log.d(TAG,"/ota/ota_update_rep_result ,mSate :"+state);
                }
            }
        } else {
            if (Logger2.isEnabled()) {
                Toast.makeText(context, "获取服务器升级信息失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reuses an earlier download when the same URL was recorded and DownloadManager still reports
     * it successful with its file present; that reuse installs without repeating the MD5 check.
     * Otherwise it registers the completion receiver, stops if the download provider is disabled,
     * enqueues a Wi-Fi-only request and starts polling.
     */
    public void downloadRom(String url) {
        boolean available = checkDownloadPath();
        // An empty URL or a storage directory that cannot be created ends the call silently, with
        // no notice to the watch.
        if (TextUtils.isEmpty(url) || !available) {
            return;
        }

        String uRL = prefs.getString(URL, "");
        // query downloaded file
        if (!TextUtils.isEmpty(uRL) && url.equals(uRL)) {
            // The id was stored under the URL string itself; 0 is returned if it is missing.
            downloadId = prefs.getLong(url, 0);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            String filename = null;
            int status = 0;
            // A null cursor or no matching row leaves status 0, which never equals
            // STATUS_SUCCESSFUL, so the code falls through to a fresh download.
            if (c != null) {
                if (c.moveToFirst()) {
                    status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
                c.close();

                if (status == DownloadManager.STATUS_SUCCESSFUL && !TextUtils.isEmpty(filename)) {
                    File file = new File(filename);
                    if (file.exists()) {
                        if (Logger2.isEnabled()) {
                            Toast.makeText(context, "使用本地rom更新包", Toast.LENGTH_LONG).show();
                            Log.d(TAG, "使用本地rom更新包");
                        }

                        installPackage(file);
                        return;
                    }
                }
            }
        }

        // Drops any receiver left from an earlier call first, so only one is registered at a time.
        unregisterDownloadReceiver();
        downloadReceiver = new DownloadCompleteReceiver();
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        if(Logger2.isEnabled()){
            Toast.makeText(context, "下载rom更新包", Toast.LENGTH_SHORT).show();
        }

        int enableMode = context.getPackageManager().getApplicationEnabledSetting
                (DOWN_LOAD_MANAGER_PACKAGE_NAME);

        // Any of the three disabled states is treated as unable to download: the user is sent to
        // the provider's settings, the watch gets a failed notice and the receiver just registered
        // is removed.
        if (enableMode == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || enableMode == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                enableMode == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            Toast.makeText(context, R.string.ota_need_enable_downloadmanager,
                    Toast.LENGTH_LONG).show();
            reportFailed("系统权限未开启");
            openDownloadSettings();
            unregisterDownloadReceiver();
            return;
        }
        try {
            // For example appName ticwear, serverChannel main and version 2.1 give
            // ticwear_main_2.1.zip; the .zip ending later routes installPackage to the watch
            // branch.
            String filename = appName + "_" + serverChannel + "_" + version + ".zip";

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setDestinationInExternalPublicDir(DOWNLOAD_PATH, filename);
            request.setTitle(filename);
            request.setDescription(description);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setMimeType("application/com.torsazo.companion.ota.download.file");
            request.setVisibleInDownloadsUi(true);
            request.addRequestHeader("Accept-Encoding", "gzip");

            downloadId = downloadManager.enqueue(request);

            // Records URL and id so a later downloadRom with the same URL can find this download;
            // reportFailed clears both.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(URL, url);
            editor.putLong(url, downloadId);
            editor.apply();

            // Starts the poll at once; it re-arms itself every second while the download is
            // pending, running or paused.
            queryDownloadStatus();
        } catch (Exception e) {
            Toast.makeText(context, R.string.ota_need_enable_downloadmanager,
                    Toast.LENGTH_LONG).show();
            reportFailed("系统权限未开启");
            openDownloadSettings();
            unregisterDownloadReceiver();
        }
    }

    /**
     * Does nothing when no receiver is held; otherwise unregisters it and clears the field, so a
     * second call changes nothing.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Opens the download provider's app details page, falling back to the general app list when no
     * activity handles that. FLAG_ACTIVITY_NEW_TASK is set because the stored context need not be
     * an activity.
     */
    private void openDownloadSettings() {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + DOWN_LOAD_MANAGER_PACKAGE_NAME));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * Reads the row for downloadId, maps its status to a state code and a watch notice, then
     * reschedules itself. With no matching row the status stays STATUS_FAILED, nothing is reported
     * and the poll stops; the return value is not used by the callers shown.
     */
    private int queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        int status = DownloadManager.STATUS_FAILED;
        if (c != null) {
            if (c.moveToFirst()) {
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                long totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long bytesSoFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                switch (status) {
                    case DownloadManager.STATUS_PENDING:
                        // Pending maps to code 3, while running maps to 2, the code
                        // sendUpdateResponse treats as in progress.
                        setState(UPDATE_STATE_WEAR_DOWNLOADING);
                        if (Logger2.isEnabled()) {
                            Toast.makeText(context, "PENDING", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        setState(UPDATE_STATE_DOWNLOADING);
                        reportProgress(bytesSoFar, totalSize);
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        // Declared inside the switch block, so the FAILED case below reuses this
                        // variable after resetting it; unlisted reason codes leave it empty.
                        String reasonMsg = "";
                        switch (reason) {
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                reasonMsg = "PAUSED_WAITING_TO_RETRY";
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                reasonMsg = "PAUSED_WAITING_FOR_NETWORK";
                                break;
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                reasonMsg = "PAUSED_QUEUED_FOR_WIFI";
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                                reasonMsg = "PAUSED_UNKNOWN";
                                break;
                        }
                        // Paused sets state 6 while polling continues, so a resumed download moves
                        // back to 2 on the next poll.
                        setState(UPDATE_STATE_EXCEPTION);
                        reportPaused(reasonMsg);
                        break;
                    // Success is only logged; verification, notices and the final state are left
                    // to DownloadCompleteReceiver, and the poll stops because this status is not
                    // rescheduled.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d(TAG,"change to state STATE_DOWNLOADED");
                        break;
                    case DownloadManager.STATUS_FAILED:
                        reasonMsg = "";
                        switch (reason) {
                            case DownloadManager.ERROR_UNKNOWN:
                                reasonMsg = "ERROR_UNKNOWN";
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                reasonMsg = "ERROR_FILE_ERROR";
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                reasonMsg = "ERROR_UNHANDLED_HTTP_CODE";
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                reasonMsg = "ERROR_HTTP_DATA_ERROR";
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                reasonMsg = "ERROR_TOO_MANY_REDIRECTS";
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                reasonMsg = "ERROR_INSUFFICIENT_SPACE";
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                reasonMsg = "ERROR_DEVICE_NOT_FOUND";
                                break;
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                reasonMsg = "ERROR_CANNOT_RESUME";
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                reasonMsg = "ERROR_FILE_ALREADY_EXISTS";
                                break;
                        }
                        // reportFailed also removes the download and clears the stored URL and id,
                        // so the next downloadRom starts over.
                        setState(UPDATE_STATE_PUSH_DOWNLOADFAILED);
                        reportFailed(reasonMsg);
                        break;
                }
            }

            c.close();

            // Removing first keeps at most one poll queued, even when downloadRom calls this while
            // a poll is already waiting.
            handler.removeMessages(MSG_QUERY_DOWNLOAD_STATUS);
            if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_PAUSED) {
                Message message = handler.obtainMessage();
                message.what = MSG_QUERY_DOWNLOAD_STATUS;

                handler.sendMessageDelayed(message, 1000); // query after 1 second
            }
        }

        return status;
    }

    /**
     * Sends a progress notice only when both sizes are positive; DownloadManager reports -1 for a
     * total size it does not yet know. The multiply is done in long before the cast: 30,000,000 of
     * 120,000,000 bytes gives 3,000,000,000 / 120,000,000 = 25, a product that would overflow int.
     */
    private void reportProgress(long downloadSize, long totalSize) {
        if (Logger2.isEnabled()) {
            Toast.makeText(context, "RUNNING", Toast.LENGTH_LONG).show();
        }

        if (downloadSize > 0) {
            if (totalSize > 0) {
                int progress = (int) (downloadSize * 100 / totalSize);
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "running");
                    json.put("isFinished", false);
                    json.put("progress", progress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TransmitionClient.getInstance().sendMessage(MSG_PATH_NODE_PUSH, json.toString());
            }
        }
    }

    /**
     * Sends {"type":"pause","downloadPause":true} on the node push path; while paused this repeats
     * on every poll, once per second.
     */
    private void reportPaused(String msg) {
        if (Logger2.isEnabled()) {
            Toast.makeText(context, "PAUSED: " + msg, Toast.LENGTH_LONG).show();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "pause");
            json.put("downloadPause", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TransmitionClient.getInstance().sendMessage(MSG_PATH_NODE_PUSH, json.toString());
    }

    /**
     * Besides notifying the watch, it removes the tracked download from DownloadManager, resets
     * the id and clears every entry in the preferences file, so downloadRom will not reuse a
     * failed URL. When downloadId is already 0 only the notice is sent.
     */
    private void reportFailed(String msg) {
        if (Logger2.isEnabled()) {
            Toast.makeText(context, "FAILED: " + msg, Toast.LENGTH_LONG).show();
        }
        if (downloadId != 0) {
            try{
                // Removal errors are only logged; the id and preferences are reset regardless.
                downloadManager.remove(downloadId);
            }catch (Exception e){
                if(Logger2.isEnabled()){
                    Log.e(TAG,e.getMessage(),e);
                }
            }

            downloadId = 0;
            prefs.edit().clear().apply();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("type", "failed");
            json.put("downloadFailed", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TransmitionClient.getInstance().sendMessage(MSG_PATH_NODE_PUSH, json.toString());
    }

    /**
     * Called only after the MD5 check passes, just before installPackage.
     */
    private void reportSuccess() {
        if (Logger2.isEnabled()) {
            Toast.makeText(context, "SUCCESSFUL", Toast.LENGTH_LONG).show();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TransmitionClient.getInstance().sendMessage(MSG_PATH_NODE_PUSH, json.toString());
    }

    /**
     * Handles the system completion broadcast for the tracked download only, ignoring other ids;
     * registered by downloadRom, it unregisters itself after handling one matching completion.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger2.isEnabled()) {
                Log.d(TAG, intent.toString());
            }
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // downloadId is 0 after a failure or a previous completion, so late or repeated
                // broadcasts for that id fall through.
                if (downloadId == id) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = downloadManager.query(query);
                    String filepath = null;
                    if (c.moveToFirst()) {
                        filepath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }

                    c.close();

                    // Outcome handling only runs while the receiver field is still set; failure
                    // paths in downloadRom clear it.
                    if (downloadReceiver != null) {
                        boolean verified = false;
                        if (!TextUtils.isEmpty(filepath)) {
                            String md5 = null;
                            try {
                                md5 = FileHasher.computeMd5(new File(filepath));
                                // Compared with String.equals against the server value from
                                // parseUpdateInfo, so both digests must match character for
                                // character, letter case included.
                                if (md5.equals(OtaUpdateManager.this.md5)) {
                                    reportSuccess();
                                    verified = true;
                                    // The success notice goes out before installation, so the
                                    // watch hears of success even if installation then does
                                    // nothing.
                                    installPackage(new File(filepath));
                                } else {
                                    reportFailed("文件内容出错");
                                }
                            } catch (Exception e) {
                                reportFailed(e.getMessage());
                                Log.e(TAG, e.getMessage(), e);
                            }

                        } else {
                            reportFailed("文件不存在");
                        }

                        // Completion ends tracking, so the receiver unregisters itself and the
                        // poll is cancelled; the state becomes 4 after a verified file and 5
                        // otherwise.
                        context.unregisterReceiver(downloadReceiver);
                        downloadReceiver = null;

                        handler.removeMessages(MSG_QUERY_DOWNLOAD_STATUS);
                        setState(verified ? UPDATE_STATE_PUSH_DOWNLOADED : UPDATE_STATE_PUSH_DOWNLOADFAILED);
                    }

                    // Reset whether or not the outcome was handled, so the same id is not
                    // processed twice; preferences still hold a verified download's URL and id for
                    // reuse.
                    downloadId = 0;

                    Log.d(TAG,"change to state STATE_DOWNLOADED");
                }
            }
        }
    }

    /**
     * Chooses the action by file name ending: an .apk opens the system installer on the phone, a
     * .zip is sent urgently to the watch as the ticwearupdate asset of a data item at /companion,
     * and any other ending does nothing. A null file posts MSG_SHOW_INSTALL_ERR.
     */
    protected void installPackage(final File file) {

        if (file != null) {
            if(file.toString().endsWith(".apk")){
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

                    context.startActivity(intent);
                }
            }else if(file.toString().endsWith(".zip")){

                PutDataRequest putDataRequest = PutDataRequest.create("/companion");
                putDataRequest.setUrgent();

                try {
                    // The asset streams from a read-only descriptor opened on the file.
                    putDataRequest.putAsset("ticwearupdate", Asset.createFromFd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)));
                } catch (FileNotFoundException e) {

                }
                WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putDataRequest).setResultCallback(new ResultCallback(){
                    @Override
                    public void onResult(Result result) {
                        handleDataItemResult((TorsazoDataApi.DataItemResult) result);
                    }
                    public void handleDataItemResult(TorsazoDataApi.DataItemResult result) {
                        // State returns to 0 once the data item call reports any result, whatever
                        // its status.
                        setState(UPDATE_STATE_NONE);
                    }
                });
            }
        } else {
            Message message = new Message();
            message.what = MSG_SHOW_INSTALL_ERR;
            handler.sendMessage(message);
        }
    }

    /**
     * Returns true when the public download directory already is a directory or can be created; if
     * mkdirs fails it still returns true when the path has become a directory meanwhile, and any
     * exception returns false.
     */
    private boolean checkDownloadPath() {

        try {
            File dir = Environment.getExternalStoragePublicDirectory(DOWNLOAD_PATH);
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    return true;
                }
            }
            boolean success = dir.mkdirs();
            if (!success) {
                return dir.isDirectory();
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            if (Logger2.isEnabled()) {
                Log.e(TAG, "checkDownloadPath exception", e);
            }
        }
        return false;
    }

    /**
     * Runs on the AsyncTask worker thread and returns the whole body, or null for an empty path, a
     * null response or any exception. The HTTP status is only logged, so a body is returned
     * whatever the status. Lines are joined without separators and blank ones dropped, which keeps
     * a JSON body parseable.
     */
    private String fetchUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BufferedReader br = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(path);
            HttpResponse response = client.execute(request);
            if (response == null) {
                return null;
            }
            if (Logger2.isEnabled()) {
                int httpCode = -1;
                if (response.getStatusLine() != null) {
                    httpCode = response.getStatusLine().getStatusCode();
                }
                Log.d(TAG, "http code=" + httpCode);
            }
            br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            StringBuilder content = new StringBuilder();
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    content.append(line);
                }
            }
            // release the connection
            response.getEntity().consumeContent();
            return content.toString();
        } catch (final Exception e) {
            Log.d(TAG, e.getMessage(), e);
            // Posted to the main-thread handler because this method runs off the UI thread, where
            // the toast cannot be shown directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.net_error, Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // The reader is closed on every path, and a failure to close is ignored.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                }
            }
        }
        return null;
    }
}
