/*
 * Fetches a per-app proxy config once a network is available and writes it into NetworkConfig's
 * static fields. start fetches at once when a network type other than -1 is reported; otherwise it
 * registers ConnectivityReceiver, which unregisters itself on a CONNECTED broadcast and calls
 * start again. The fetch is an asynchronous OkHttp call, and a 200 response's JSON entry for the
 * package name goes to applyConfig. applyConfig reads the rollout percentage and decides
 * membership from a hash of the speech language.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a remote config that decides whether this device uses a persistent connection,
 * and applies the proxy settings it contains.
 */
public class PersistentConnectionExperiment {
    private final String tag = "PersistentConnectionExperiment";
    private Context context;
    /**
     * Out-of-range values are reset to 0 by isInExperiment.
     */
    private float percentage;//0-1
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * True only between registering the receiver and the first connected broadcast.
     */
    private boolean waitingForNetwork = false;


    PersistentConnectionExperiment() {
    }

    PersistentConnectionExperiment(Context context) {
        this.context = context;
    }

    public void start() {
        // -1 is treated as having no connection.
        if (NetworkConfig.getNetworkType(context) != -1) {
            DebugLogger.info(tag, "Pulling config");
            fetchConfig();
        } else {
            DebugLogger.info(tag, "No web connection");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
            // Tells the receiver to unregister itself before it restarts the fetch.
            waitingForNetwork = true;
        }
    }

    private void fetchConfig() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://config.example/external/api/config/speech_reverse_proxy")
                .build();
        // Only the connect timeout is set, at 10 seconds.
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        // Callbacks run off the caller's thread; a failure is only logged and nothing retries.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                DebugLogger.error(tag, "Get url fail");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                DebugLogger.info(tag, "Get proxy server response: " + response);
                if (response.code() == 200) {
                    try {
                        String appName = DeviceConfig.getPackageName();
                        // string() consumes the body; the non-200 branch closes it explicitly
                        // instead.
                        String body = response.body().string();
                        // A missing package key gives null, and applyConfig then disables the
                        // proxy.
                        Map<String, Object> config = (Map<String, Object>) JSON.parseObject(body).get(appName);
                        applyConfig(config);
                    } catch (Exception e) {
                        // Casting or null errors thrown inside applyConfig land here, and
                        // NetworkConfig fields assigned before the failure stay changed.
                        DebugLogger.warnWithThrowable(tag, "Parse response error: ", e);
                    }
                } else {
                    response.body().close();
                }
            }
        });
    }


    /**
     * Apply the api config for a particular app.
     *
     * @param config map of key-value config
     */
    void applyConfig(Map<String, Object> config) {
        // Only proxyEnabled is changed here; every other setting keeps its value.
        if (config == null || config.isEmpty()) {
            NetworkConfig.proxyEnabled = false;
            return;
        }
        try {
            // Decimals parse as BigDecimal and whole numbers as Integer, so 0.3 arrives as 0.3f
            // and 1 goes through the Integer branch. A missing key throws NullPointerException,
            // which is caught in onResponse.
            percentage = ValueUtils.orDefault(((BigDecimal) config.get("use_persistent_connection_percentage")).floatValue(), 1.0f);
        } catch (ClassCastException cce) {
            percentage = ValueUtils.orDefault(((Integer) config.get("use_persistent_connection_percentage")).intValue(), 1);
        }
        NetworkConfig.testMode = ValueUtils.orDefault(((Boolean) config.get("use_websocket_keepalive")).booleanValue(), NetworkConfig.testMode);

        NetworkConfig.connectTimeoutMs = ValueUtils.orDefault(((Integer) config.get("idle_period")).intValue(), NetworkConfig.connectTimeoutMs);
        NetworkConfig.mainServerUrl = ValueUtils.orDefault((String) config.get("default_host_proxy"), NetworkConfig.mainServerUrl);
        NetworkConfig.backupServerUrl = ValueUtils.orDefault((String) config.get("oversea_host_proxy"), NetworkConfig.backupServerUrl);
        NetworkConfig.proxyServerUrl = ValueUtils.orDefault((String) config.get("google_host_proxy"), NetworkConfig.proxyServerUrl);
        // isInExperiment is also called on the timeout line below; both calls agree because
        // percentage was already corrected by the first.
        NetworkConfig.proxyEnabled = isInExperiment();
        DebugLogger.info(tag, "isUsePersistentConnection: " + NetworkConfig.proxyEnabled);
        // Devices in the experiment get a read timeout of 0; the others keep the current value.
        NetworkConfig.readTimeoutMs = isInExperiment() ? 0 : NetworkConfig.readTimeoutMs;
    }

    private boolean isInExperiment() {
        if (percentage < 0 || percentage > 1) {
            //if invalid value, at least we provide default value
            DebugLogger.warn(tag, "use_persistent_connection_percentage out of range: " + percentage);
            percentage = 0;
        }
        // Example: percentage 0.25 gives threshold 2500; a hash of 123456789 gives bucket 6789,
        // which is not in. Every device with the same language gets the same answer, 1.0 includes
        // all and 0 includes none.
        return (Math.abs(DeviceConfig.getSpeechLanguage().hashCode() % 10000) < percentage * 10000);
    }

    class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null
                        && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // The receiver unregisters before restarting, so later broadcasts cannot
                    // trigger repeated fetches.
                    if (waitingForNetwork) {
                        waitingForNetwork = false;
                        // The outer context is used because it is the one the receiver was
                        // registered with.
                        PersistentConnectionExperiment.this.context.unregisterReceiver(connectivityReceiver);
                    }
                    start();
                }
            }
        }
    }
}
