/*
 * Tracks the server's clock. An asynchronous HTTP GET fetches server_time, and the first
 * successful reply is stored together with SystemClock.elapsedRealtime at that moment.
 * getServiceTime then adds the monotonic time elapsed since that point; until a reply arrives, it
 * starts a sync and returns -1. The base values, the initialized flag and the lazily built OkHttp
 * client are guarded by the class lock. Overlapping syncs before the first reply may send several
 * requests, but only the first parsed success is kept.
 */
package speech.sdk;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ServiceTimeSync {
    private static long elapsedRealtimeBase;
    private volatile static OkHttpClient httpClient;
    private static int readTimeoutMs = 1500;
    private static int connectTimeoutMs = 30000;
    private static long serverTimeBase;
    private volatile static boolean initialized = false;

    public static void syncServiceTime() {
        if (isInitialized()) {
            DebugLogger.debug("ServiceTime", "has inited return");
            return;
        }
        // Double-checked creation under the class lock. The client is set back to null once a
        // successful reply has been handled.
        if (null == httpClient) {
            synchronized (ServiceTimeSync.class) {
                if (null == httpClient) {
                    httpClient = new OkHttpClient();
                    httpClient.setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
                    httpClient.setReadTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
                }
            }
        }
        String url = "http://query-guide.vendor.example/get_time_info";
        // FORCE_NETWORK stops a cached response from being taken as the current time.
        Request request = new Request.Builder()
                .url(HttpUrl.parse(url))
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        OkHttpClient tmpClient;
        // Copied under the lock because a callback on another thread may null the field between
        // the check above and this point.
        synchronized (ServiceTimeSync.class) {
            tmpClient = httpClient;
        }
        // Null here means a reply has already completed initialization.
        if (null == tmpClient) {
            DebugLogger.debug("ServiceTime", "http client is null, init should be finished");
            return;
        }
        Call call = tmpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Nothing is recorded on failure, so initialized stays false and the next
                // getServiceTime call retries.
                DebugLogger.warn("ServiceTime", "get service time failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                DebugLogger.debug("ServiceTime", "response is " + response);
                if (response.isSuccessful()) {
                    try {
                        // -1 means no value yet. A missing or non-numeric server_time throws, and
                        // the outer catch logs it after the finally block has closed the body.
                        long serviceTime = -1;
                        try {
                            JSONObject timeInfoObject = JSON.parseObject(response.body().string());
                            serviceTime = Long.parseLong(timeInfoObject.getString("server_time"));
                        } finally {
                            response.body().close();
                        }
                        if (serviceTime < 0) {
                            DebugLogger.debug("ServiceTime", "service time is not right abort");
                            return;
                        }
                        synchronized (ServiceTimeSync.class) {
                            // Only the first successful reply sets the base; later replies from
                            // overlapping syncs are dropped.
                            if (!initialized) {
                                serverTimeBase = serviceTime;
                                elapsedRealtimeBase = SystemClock.elapsedRealtime();
                                initialized = true;
                            } else {
                                DebugLogger.debug("ServiceTime", "init has finish, abort");
                            }
                            httpClient = null;
                        }
                    } catch (Exception e) {
                        DebugLogger.warnWithThrowable("ServiceTime", "parse Service time failed", e);
                    }
                } else {
                    DebugLogger.warn("ServiceTime", "response is not success");
                    response.body().close();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static long getServiceTime() {
        if (!isInitialized()) {
            DebugLogger.debug("ServiceTime", "not init, begin init");
            syncServiceTime();
            return -1;
        }
        // The sum treats server_time as milliseconds. For example, base 1,000,000 recorded at
        // elapsed 5,000 and read at elapsed 8,000 gives 1,003,000.
        return serverTimeBase + SystemClock.elapsedRealtime() - elapsedRealtimeBase;
    }
}
