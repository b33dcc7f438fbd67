/*
 * Runs an HTTP request off the main thread and reports the outcome to a ResultListener. A subclass
 * supplies doInBackground and can call request(), which returns the response body or null and
 * records any failure in errorCode. onPreExecute checks the listener and calls its onComplete
 * before the background work starts. onPostExecute passes the returned bytes to handleResult,
 * which calls either onError or onResult. errorCode is written on the worker thread and read later
 * on the main thread, once the background work has finished.
 */
package speech.sdk;

import android.os.AsyncTask;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * AsyncTask that sends an HTTP request and reports the response to a listener.
 */
public abstract class SearchTask extends AsyncTask<String, Integer, byte[]> {

    /**
     * Listener for the task's outcome; it is not checked here but in onPreExecute, which fails if
     * it is still null.
     */
    private ResultListener callback = null;
    // Error code is set to non-zero if error occurred in request().
    // 1: non-200 response, 2: bad url, 3: IO error.
    private int errorCode = 0;
    /**
     * When true, request() leaves the POST body out of the debug log; the URL is still logged.
     */
    private boolean privacyMode = false;

    /**
     * Only stores the listener; a null listener is accepted here and rejected once the task is
     * executed.
     */
    public SearchTask(ResultListener searchCallback) {
        super();
        this.callback = searchCallback;
    }

    /**
     * Read by request() when it runs, so it has to be set before execute() to take effect.
     */
    public void setPrivacyMode(boolean privacyMode) {
        this.privacyMode = privacyMode;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        // Runs on the main thread with whatever doInBackground returned, including null.
        this.handleResult(result);
    }

    /**
     * Notifies the callback before the request starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Throws IllegalArgumentException before any background work if no listener was given.
        Preconditions.checkArgument(this.callback != null, "Callback is null!");
        // onComplete fires here, when the task starts, not when a result arrives.
        this.callback.onComplete();
    }

    /**
     * Handle request result.
     *
     * @param result Server response, or null if an error occurred.
     */
    protected void handleResult(byte[] result) {
        // A recorded error wins over the result; request() returns null in every path that sets
        // errorCode.
        if (this.errorCode != 0) {
            this.callback.onError(this.errorCode);
            DebugLogger.debug("[SpeechSDK]SearchTask", "error: " + this.errorCode);
        } else {
            if (result != null) {
                // Decodes the body with the platform default charset.
                String s = new String(result);
                DebugLogger.debug("[SpeechSDK]SearchTask", "result:" + s);
                this.callback.onResult(s);
            } else {
                // A null result with no recorded error, for example when a subclass returns null
                // without calling request(), is reported as code 2, the same code used for a bad
                // URL.
                this.callback.onError(2);
                DebugLogger.debug("[SpeechSDK]SearchTask", "error: 2");
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Send a request to the server and return the response body.
     *
     * @param url HTTP url.
     * @param msg Plain text, could be empty or null.
     * @param compress 0 to compress msg with Gzip, otherwise it is sent as JSON.
     * @return Response body, or null on error.
     */
    protected byte[] request(String url, String msg, int compress) {
        // Stays null unless a 200 response body is read completely.
        byte[] response = null;
        DebugLogger.debug("[SpeechSDK]SearchTask", "url: " + url);
        if (msg != null) {
            if (privacyMode) {
                DebugLogger.debug("[SpeechSDK]SearchTask", "privacy post body, skip");
            } else {
                DebugLogger.debug("[SpeechSDK]SearchTask", "post: " + msg);
            }
        }

        URL serverUrl = null;
        try {
            serverUrl = new URL(url);
        } catch (MalformedURLException e) {
            DebugLogger.error("[SpeechSDK]SearchTask", "MalformedURLException");
            serverUrl = null;
        }
        if (serverUrl != null) {
            InputStream responseStream = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) serverUrl.openConnection();

                // A null msg makes a GET; an empty msg still makes a POST with a zero-length body.
                connection.setRequestMethod(msg == null ? "GET" : "POST");
                // A connect or read timeout of 30 seconds raises an IOException, which ends in
                // errorCode 3.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);

                if (msg != null) {
                    byte[] msgData;
                    // Only compress == 0 selects gzip; any other value sends the raw bytes
                    // labelled as JSON, and the gzip branch sets no Content-type.
                    if (compress == 0) {
                        msgData = ZipUtils.gzip(msg.getBytes());
                        connection.setRequestProperty("Content-Encoding", "gzip");
                    } else {
                        msgData = msg.getBytes();
                        connection.setRequestProperty("Content-type", "application/json");
                    }
                    // Output has to be enabled before getOutputStream() is called, or no body can
                    // be written.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(msgData);
                    connection.getOutputStream().flush();
                }

                // Only exactly 200 counts as success; another 2xx code such as 204 still sets
                // errorCode 1.
                if (connection.getResponseCode() == 200) {
                    int len;
                    // The body is copied in 1024-byte chunks until read returns -1; a 2500-byte
                    // body arrives as 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    responseStream = connection.getInputStream();
                    while ((len = responseStream.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                    response = bos.toByteArray();
                } else {
                    // The body of a non-200 response is not read, so the method returns null.
                    this.errorCode = 1;

                }
            } catch (IOException e) {
                DebugLogger.errorWithThrowable("[SpeechSDK]SearchTask","IOException ", e);
                // Also covers failures while connecting, writing the body or calling
                // getResponseCode.
                this.errorCode = 3;
            } finally {
                if (responseStream != null) {
                    try {
                        // Errors from close are ignored, so they cannot replace a response that
                        // was already read.
                        responseStream.close();
                    } catch (IOException e) { }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            DebugLogger.error("[SpeechSDK]SearchTask","Url is null");
            // Set when the URL could not be parsed.
            this.errorCode = 2;
        }

        // The caller learns why the result is null only through errorCode, which handleResult
        // checks first.
        return response;
    }
}
