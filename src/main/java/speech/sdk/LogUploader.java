/*
 * Sends log data to a heartbeat endpoint using Apache HttpClient. buildHeartbeatUrl adds device,
 * channel, app version, OS, location and type query parameters, each URL-encoded. uploadFile adds
 * a filename parameter and streams a local file through postFile, which blocks the calling thread.
 * postWatchLog posts a text body on AsyncTask's thread pool and reports success to a callback on
 * the main thread. buildFileName derives upload names from a local name plus an optional time
 * stamp and device ID.
 */
package speech.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.wear.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LogUploader {
    /**
     * Produces a twelve-digit yyMMddHHmmss stamp in the device's default locale.
     */
    private static final SimpleDateFormat FILE_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());

    public static final Integer INVALID_CODE = -1;

    private final Context context;

    protected LogUploader(Context context) {
        this.context = context;
    }

    //目标文件的命名规则：原文件名[-时间][-设备ID]后缀名
    public String buildFileName(String localFilename, boolean appendTime, boolean appendDeviceId) {
        // A null base name, or a name that FileUtil cannot split, yields null. The time and device
        // ID are inserted between the two parts; given a split of app and .log with both flags
        // set, the result is app-<stamp>-<deviceId>.log.
        if (localFilename == null) {
            Log.w("LogUploader", "Given base name is null!");
            return null;
        }
        Pair<String, String> pair = FileUtil.splitExtension(localFilename);
        if (pair == null) {
            return null;
        }

        String name = pair.first;
        // The two parts are joined back with nothing between them, so any separator must already
        // be part of the extension string.
        String extension = pair.second;
        if (appendTime) {
            name = name + String.format("-%s", FILE_TIME_FORMAT.format(new Date()));
        }
        if (appendDeviceId) {
            name = name + String.format("-%s", DeviceIdUtil.getDeviceId(context));
        }
        return name + extension;
    }


    public HttpResponse uploadFile(File srcFile, String localFilename, String targetName) {
        TransferLogger.info("LogUploader", String.format("Upload file, src = %s, targetName = %s, size = %d", srcFile.getAbsolutePath(), targetName, srcFile.length()));
        // The type file marks this as a file upload. The target name travels as a filename query
        // parameter appended after the other parameters.
        String targetUrl = buildHeartbeatUrl("file");
        String uploadUrl = String.format("%s&filename=%s", targetUrl, urlEncode(targetName));
        return postFile(uploadUrl, srcFile);
    }

    /**
     * post file，并打印信息
     */
    public HttpResponse postFile(String url, File srcFile) {

        FileInputStream fileStream = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            fileStream = new FileInputStream(srcFile);
            // The length is given up front, so the body is streamed from the file with a known
            // Content-Length.
            httpPost.setEntity(new InputStreamEntity(fileStream, srcFile.length()));

            HttpParams params = new BasicHttpParams();
            // The client allows 30 s to connect but up to 5 minutes of socket inactivity during
            // the transfer.
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpConnectionParams.setSoTimeout(params, 5 * 60 * 1000);

            HttpClient client = new DefaultHttpClient(params);
            HttpResponse response = client.execute(httpPost);
            // A non-200 status is only logged and the response is still returned, so callers must
            // check the status themselves.
            if (response.getStatusLine().getStatusCode() != 200) {
                //log error
                TransferLogger.error("LogUploader", "Failed to send log file with status " + response.getStatusLine().getStatusCode());
            }
            TransferLogger.info("LogUploader", "Finished uploading log");
            return response;
        } catch (FileNotFoundException e) {
            TransferLogger.error("LogUploader", "Failed to send log file", e);
        } catch (ClientProtocolException e) {
            TransferLogger.error("LogUploader", "Failed to send log file", e);

        } catch (IOException e) {
            TransferLogger.error("LogUploader", e.getMessage());
            TransferLogger.error("LogUploader", "Failed to send log file", e);
        } finally {
            // The stream closes only after execute has finished or failed, because the entity
            // reads from it during the request.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    TransferLogger.error("LogUploader", "Failed to close log file", e);
                }
            }
        }
        return null;
    }

    private String buildHeartbeatUrl(String type) {
        String heartbeatUrl = "https://heartbeat.example/query";
        // Every value goes through urlEncode, and the device ID is sent twice, as user_id and as
        // deviceid. The result of getLocation() is dereferenced directly.
        return heartbeatUrl
                + "?user_id=" + urlEncode(DeviceIdUtil.getDeviceId(context))
                + "&channel=" + urlEncode(CompanionSetting.getTicwatchChannel())
                + "&net_state=" + urlEncode("")
                + "&deviceid=" + urlEncode(DeviceIdUtil.getDeviceId(context))
                + "&version=" + urlEncode(AppChecker.getVersionCode())
                + "&version_name=" + urlEncode(AppChecker.getVersionName())
                + "&sys_version=" + urlEncode(Build.VERSION.RELEASE)
                + "&sys_model=" + urlEncode(Build.MODEL)
                + "&address=" + urlEncode(LocationManager.getInstance().getLocation().getAddress())
                + "&type=" + urlEncode(type);
    }

    public void postWatchLog(String content, final UploadCallback callback) {
        // Runs on THREAD_POOL_EXECUTOR, so it can overlap with other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return sendRequest(voids);
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                handleResult(responseCode);
            }

            protected Integer sendRequest(Void... voids) {
                HttpPost request;
                HttpEntity httpEntity;
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    request = new HttpPost(buildHeartbeatUrl("watch"));
                    request.addHeader("Content-Type", "text/plain; charset=utf-8");
                    httpEntity = new StringEntity(content, "utf-8");
                    request.setEntity(httpEntity);
                    HttpParams params = request.getParams();
                    // The timeouts here are 5 s to connect and 10 s for the socket, much shorter
                    // than in postFile.
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpConnectionParams.setSoTimeout(params, 10000);
                    HttpResponse response = null;
                    try {
                        // An IOException here leaves response null, which becomes a null result
                        // and therefore failure.
                        response = httpClient.execute(request);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        return null;
                    }
                    StatusLine status = response.getStatusLine();
                    if (status == null) {
                        return null;
                    }
                    int responseCode = status.getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // With no entity the status code is returned directly. Otherwise the entity is
                    // consumed first so its content is released, and exceptions from that step are
                    // only printed.
                    if (entity == null) {
                        return responseCode;
                    }
                    {
                        try {
                            entity.consumeContent();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return responseCode;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return 0;
            }

            protected void handleResult(Integer responseCode) {
                // AsyncTask's own onPostExecute is called first and does nothing. Only a code of
                // 200 counts as success, so null, 0 or any other status gives false.
                super.onPostExecute(responseCode);
                boolean success = (responseCode != null && responseCode == 200);
                // The callback is optional. It runs on the main thread because onPostExecute does.
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static String urlEncode(String data) {
        // Null or empty input is returned as is, so a null value appears as the text null in a
        // concatenated URL. If UTF-8 encoding failed, the raw value would be returned unencoded.
        if (!TextUtils.isEmpty(data)) {
            try {
                return URLEncoder.encode(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return data;
            }
        }
        return data;
    }

    public interface UploadCallback {
        void onResult(boolean isSuccess);
    }
}
