/*
 * Starts, stops and reports on AdbHubService for a settings screen, with one StateListener
 * receiving the results. getInstance lazily creates one shared manager. init stores the listener
 * on every call. Only on the first call after construction or release does it read the settings
 * and, when ADB is enabled, register a receiver for the service-changed broadcast. Both that
 * receiver and the initial sticky intent go through handleServiceStatus, which turns broadcast
 * extras into a summary string. setEnabled starts or stops the service and saves the checked flag,
 * and release unregisters the receiver so init can set it up again.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.torsazo.companion.R;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

public class AdbOverBleManager {
    /**
     * Shared instance created by getInstance; it keeps the context from the first call.
     */
    private static AdbOverBleManager instance;
    private Context context;
    private StateListener listener;
    private ServiceStateReceiver receiver;
    /**
     * Read once per init pass; the broadcast receiver is registered only when this is true.
     */
    private boolean adbEnabledOnCreate = false;
    /**
     * Prevents init from registering a second receiver; release clears it.
     */
    private boolean initialized = false;


    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static synchronized AdbOverBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdbOverBleManager(context);
        }
        return instance;
    }

    public AdbOverBleManager(Context context) {
        this.context = context;
    }

    public interface StateListener {
        void onCheckChanged(boolean newState);
        void onSummaryChanged(String summary);
    }

    /**
     * The listener is replaced even when already initialized, so the most recent caller gets all
     * later summaries; that early return skips the onCheckChanged call below.
     */
    public AdbOverBleManager init(StateListener listener) {

        this.listener = listener;

        if (initialized) {
            return this;
        }
        AdbSettings.isHubChecked(context);
        adbEnabledOnCreate = AdbSettings.isAdbEnabled(context);

        Log.d("AdbOverBleActivity", "init, adbEnabledOnCreate = " + adbEnabledOnCreate);
        if (adbEnabledOnCreate) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torsazo.ticwear.companion.BT_HUB_SERVICE_CHANGED");
            receiver = new ServiceStateReceiver();
            // registerReceiver returns the current sticky broadcast for this action, or null if
            // there is none, which gives the listener an initial summary without waiting for the
            // next change.
            Intent intent = context.registerReceiver(receiver, intentFilter);
            handleServiceStatus(intent);
        }
        initialized = true;
        // Pushes the saved checked state so the caller's toggle matches the stored setting.
        this.listener.onCheckChanged(AdbSettings.isHubChecked(context));
        return this;
    }

    /**
     * Non-static inner class so broadcasts reach the manager's listener and context.
     */
    public class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleServiceStatus(intent);
        }
    }

    /**
     * Yields one of three summaries: null when the hub setting is off or there is no intent; the
     * "service off" text when service_running is false; otherwise the status text filled with one
     * connected/disconnected word each for host and target. For example, a host that is connected
     * and a target that is not give the status string with "connected" then "disconnected". The
     * listener must already be set, which init guarantees before registering.
     */
    private void handleServiceStatus(Intent intent) {
        if (AdbSettings.isHubEnabled(context) && intent != null) {
            boolean serviceRunning = intent.getBooleanExtra("service_running", false);
            if (!serviceRunning) {
                listener.onSummaryChanged(context.getString(R.string.setting_adb_hub_service_off));
            } else {
                boolean hostConnected = intent.getBooleanExtra("host_connected", false);
                boolean targetConnected = intent.getBooleanExtra("target_connected", false);
                listener.onSummaryChanged(context.getString(
                        R.string.setting_adb_hub_service_status,
                        context.getString(hostConnected ? R.string.adb_hub_endpoint_connected : R.string.adb_hub_endpoint_disconnected),
                        context.getString(targetConnected ? R.string.adb_hub_endpoint_connected : R.string.adb_hub_endpoint_disconnected)));
            }
        } else {
            listener.onSummaryChanged(null);
        }
    }

    /**
     * The listener is kept; only the receiver and the initialized flag are reset.
     */
    public void release() {
        initialized = false;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }


    /**
     * Always returns true; the checked flag is saved after the service start or stop request is
     * issued, and the broadcast receiver is not touched.
     */
    public boolean setEnabled(boolean enabled) {
        Log.d("AdbOverBleActivity", "in set check, state = " + enabled);
        if (enabled) {
            Intent intent = new Intent(context, AdbHubService.class);
            context.startService(intent);
        } else {
            context.stopService(new Intent(context, AdbHubService.class));
        }
        AdbSettings.setHubChecked(context, enabled);
        return true;
    }
}
