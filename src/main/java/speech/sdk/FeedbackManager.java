/*
 * Sends a feedback report as one zip built in memory. The report values and the app and phone
 * facts go into feedback.json, each matching log file from the configured folder is added, and the
 * bytes are posted to the upload URL. send runs this on a new thread, records the outcome as a
 * feedback analytics event, and reports success or failure to both callbacks on the main thread.
 * setParams must be called before send, because zip and the result post both read its fields.
 */
package speech.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.log.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends feedback reports: one zip of feedback.json (the report and the app and phone facts) and
 * the app's log files, posted as a file to the log server.
 */
public class FeedbackManager {
    private static final String TAG = "FeedbackManager";
    private static final String UPLOAD_URL = "https://heartbeat.example/query";
    /**
     * Created on the first getInstance call and shared after that; the synchronized method keeps
     * two threads from making two instances.
     */
    private static FeedbackManager instance;

    private FeedbackParams params;
    private boolean awSupported;

    public static synchronized FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void setParams(FeedbackParams params) {
        this.params = params;
    }

    /** Whether Android Wear watches are supported on this phone; it goes with each report. */
    public void setAppInfo(boolean awSupported) {
        this.awSupported = awSupported;
    }

    /**
     * Sends the report off the main thread; the callback and the params' callback hear the result
     * on the main thread.
     */
    public void send(final Context context, final Bundle report,
            final FeedbackParams.Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name holds a two-digit year, month, day, hour, minute and second, then the
                // device id, so two reports from one phone within the same second share a name.
                String fileName = "feedback-" + new SimpleDateFormat("yyMMddHHmmss", Locale.US)
                        .format(new Date()) + "-" + DeviceIdUtil.getDeviceId(context) + ".zip";
                boolean sent;
                try {
                    // zip runs before upload. An IOException or JSONException from either counts
                    // as not sent, and so does a response other than 200.
                    sent = upload(fileName, zip(context, report));
                } catch (IOException | JSONException e) {
                    Logger.error(TAG, "Feedback not sent", e);
                    sent = false;
                }
                // The event is tracked whether or not the upload worked; category is null if the
                // report has none.
                Properties properties = new Properties();
                properties.put("product", FeedbackHelper.getProduct());
                properties.put("category", report.getString("category"));
                properties.put("file", fileName);
                properties.put("success", sent);
                FeedbackHelper.track("feedback", properties);
                final boolean success = sent;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            params.callback.onFeedbackSendSuccess(report);
                            callback.onFeedbackSendSuccess(report);
                        } else {
                            params.callback.onFeedbackSendFailed(report);
                            callback.onFeedbackSendFailed(report);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private byte[] zip(Context context, Bundle report) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Each value is turned into text with String.valueOf, so the number 3 becomes "3" and a
        // null value becomes the text null. The puts below replace any report key of the same
        // name.
        for (String key : report.keySet()) {
            json.put(key, String.valueOf(report.get(key)));
        }
        json.put("product", params.product);
        json.put("package", params.packageName);
        json.put("version_name", AppContext.getVersionName(context));
        json.put("aw_supported", awSupported);
        json.put("device_id", DeviceIdUtil.getDeviceId(context));
        json.put("model", Build.MODEL);
        json.put("sys_version", Build.VERSION.RELEASE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray, and closing writes the archive's end
        // records; reading the bytes inside the block would give an unfinished zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("feedback.json"));
            zip.write(json.toString().getBytes("UTF-8"));
            // A null logDir, or a folder that cannot be listed, gives no log entries, so the zip
            // then holds only feedback.json.
            File[] files = params.logDir == null ? null : new File(params.logDir).listFiles();
            for (File file : files == null ? new File[0] : files) {
                // The suffix may appear anywhere in the name: with ".log", both app.log and
                // app.log.1 are added. Folders are skipped.
                if (file.isFile() && file.getName().contains(params.logSuffix)) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, zip);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    private static boolean upload(String fileName, byte[] body) throws IOException {
        URL url = new URL(UPLOAD_URL + "?type=file&filename=" + URLEncoder.encode(fileName, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only 200 counts as sent; any other code, 201 included, is a failure.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            // This also runs on failure, for example after a timeout or a write error.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
