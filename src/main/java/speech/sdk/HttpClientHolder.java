/*
 * Holds one shared OkHttp client with 30-second connect, write and read timeouts. The client is
 * created lazily on the first getInstance call and is used to create calls.
 */
package speech.sdk;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

public class HttpClientHolder {

    private static volatile HttpClientHolder instance = null;
    private OkHttpClient client = null;

    private HttpClientHolder() {
        client = new OkHttpClient();

        client.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
    }

    public static HttpClientHolder getInstance() {
        // Double-checked locking; the volatile field ensures other threads see a fully constructed
        // holder.
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder();
                }
            }
        }
        return instance;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
