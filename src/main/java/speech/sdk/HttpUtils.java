/*
 * Sends the bytes as one POST with an octet-stream body, then reads the whole answer into memory
 * and parses it as a JSON object; the connection is disconnected on every path.
 */
package speech.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a serialized message and reads the server's JSON answer; null when the request or the
 * answer fails.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";

    public static JSONObject postRequest(String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connect wait and the read wait each give up after 10 seconds, which surfaces as
            // an IOException caught below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The body stream is closed before the response code is asked for, which completes the
            // request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only 200 counts as success; a 201 or 204 also returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "post " + url + " failed: " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The bytes are decoded as UTF-8; an empty or non-object answer throws JSONException
            // and so yields null.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "post " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
