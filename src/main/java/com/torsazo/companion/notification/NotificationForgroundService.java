/*
 * Keeps a foreground status notification about the watch connection, posted under ID 291 at every
 * startForeground call so each update replaces the previous one. onCreate registers a
 * local-broadcast receiver, posts a first notification, then calls showStatus with flag 3, which
 * queries connected nodes asynchronously. Later broadcasts carry a connect_status flag and an
 * optional device name: a name gives an immediate connecting text, while no name goes through
 * postToNotificationBar, which picks a text template by flag and passes it to
 * updateConnectionNotification. That method fetches the connection configuration and fills the
 * device name into the template before re-posting, and every update rewrites the shared
 * notification and pendingIntent fields.
 */
package com.torsazo.companion.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.AppInitializer;
import com.torsazo.companion.TorsazoClient;

import speech.sdk.AppChecker;
import speech.sdk.AppContext;
import speech.sdk.Logger;
import speech.sdk.NodeApi;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.WearableApi;
import speech.sdk.WearableConfigApi;

/**
 * Foreground service that keeps one status notification (ID 291) showing the watch connection
 * state. Updates arrive as in-process local broadcasts or from async Torsazo API callbacks.
 */
public class NotificationForgroundService extends Service {

    /**
     * Most recent notification built; each build site overwrites it before handing it to
     * startForeground.
     */
    private Notification notification;
    /**
     * Handles the two local actions registered in onCreate. For notification_action, a missing
     * connect_status extra falls back to 2, which postToNotificationBar treats as disconnected; a
     * missing notify_device gives null, which showStatus treats like an empty name.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("notification_action".equals(intent.getAction())) {
                String name = intent.getStringExtra("notify_device");
                int flag = intent.getIntExtra("connect_status", 2);
                showStatus(flag, name);
                return;
            }
            if ("notification_action_cancel".equals(intent.getAction())) {
                cancelNotification();
            }
        }
    };
    /**
     * Assigned only in showStatus and reused as the content intent by every notification built
     * afterward.
     */
    private PendingIntent pendingIntent;

    public NotificationForgroundService() {
    }

    /**
     * On Android O and later the service must be started with startForegroundService, which
     * requires it to call startForeground shortly after starting; onCreate does so through
     * buildNotification.
     */
    public static void start(Context context) {
        Intent service = new Intent();
        service.setClass(context, NotificationForgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("notification_action");
        filter.addAction("notification_action_cancel");
        // Through LocalBroadcastManager only broadcasts sent in this process via the same manager
        // reach actionReceiver; onDestroy unregisters from the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
        // Enters the foreground at once, before any asynchronous lookup, so the start-up
        // requirement is met; showStatus(3, "") then starts the connection query whose result
        // replaces this placeholder text.
        buildNotification();
        showStatus(3, "");
    }

    private void buildNotification() {
        // Every build in this class passes the same channel ID and name to this helper.
        NotificationCompat.Builder mBuilder = NotificationListenerHelper.createNotificationBuilder("notification_status_id", "notification_status_name");
        notification = mBuilder.setSmallIcon(getSmallIcon())
                .setContentTitle(AppChecker.getAppName(AppContext.getContext()))
                .setContentText(AppContext.getContext().getText(com.torsazo.companion.R.string.btn_pair_new_device))
                .setContentIntent(pendingIntent)
                .addExtras(buildExtras())
                .build();

        startForeground(291, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default Service return value; the work is driven by onCreate and broadcasts,
        // not by start intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flag values follow postToNotificationBar: 0 connecting, 1 connected, 2 disconnected, 3 query
     * the current state. A non-empty name skips the flag and shows a connecting message straight
     * away.
     */
    public void showStatus(int flag, String name) {
        Intent intent = AppInitializer.getInstance(AppContext.getContext()).getNotificationIntent();
        // Without a launch intent from AppInitializer nothing changes, neither pendingIntent nor
        // the notification.
        if (intent == null) {
            Logger.debug("ForgroundService","notificationIntent is null");
            return;
        }
        Logger.debug("ForgroundService","notificationIntent is not null");
        // FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent and refreshes its extras
        // instead of creating a new one per call.
        pendingIntent = PendingIntent.getActivity(AppContext.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (TextUtils.isEmpty(name)) {
            postToNotificationBar(flag);
        } else {
            String bluetooth_is_connecting_head = AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_is_connecting_head);
            String bluetooth_is_connecting_fail = AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_is_connecting_fail);
            // Concatenates head, name and fail strings with no separators added here, e.g. name
            // "W1" sits directly between the two resource strings.
            String content = bluetooth_is_connecting_head + name + bluetooth_is_connecting_fail;
            NotificationCompat.Builder mBuilder = NotificationListenerHelper.createNotificationBuilder("notification_status_id", "notification_status_name");
            notification = mBuilder.setSmallIcon(getSmallIcon())
                    .setContentTitle(AppChecker.getAppName(AppContext.getContext()))
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .addExtras(buildExtras())
                    .build();
            // Assigning replaces the whole flags field, leaving only FLAG_NO_CLEAR so a clear-all
            // does not remove the notification.
            notification.flags = Notification.FLAG_NO_CLEAR;
            startForeground(291, notification);
        }
    }

    /**
     * Fetches the connection configuration asynchronously and replaces every "%s" in the template
     * with its device name. flags is applied only when non-null; null keeps the builder's flags.
     * Nothing is posted when the fetch fails or returns no configuration.
     */
    private void updateConnectionNotification(final String connectionTextTemplate, final Integer flags) {
        final TorsazoApiClient client = TorsazoClient.getInstance();
        WearableApi.DATA_API.getConfig(client).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        // The cast assumes getConfig delivers a GetConfigResult.
                        handleResult((WearableConfigApi.GetConfigResult) result);
                    }
                    public void handleResult(WearableConfigApi.GetConfigResult result) {
                        if (result.getStatus().isSuccess()) {
                            if (result.getConnectionConfiguration() == null) {
                                return;
                            }
                            String deviceName = result.getConnectionConfiguration().getName();
                            Integer innerFlags = flags;
                            String connectionText;
                            if (TextUtils.isEmpty(deviceName)) {
                                // With no device name the template is dropped for the plain
                                // disconnect text, and flags are cleared so this notification can
                                // be cleared.
                                innerFlags = null;
                                connectionText = AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_disconnect);
                            } else {
                                // Example: template "%s " followed by the connect string, with
                                // device "W1", becomes "W1 " followed by that string.
                                connectionText = connectionTextTemplate.replace("%s", deviceName);
                            }

                            NotificationCompat.Builder mBuilder = NotificationListenerHelper.createNotificationBuilder("notification_status_id", "notification_status_name");
                            notification = mBuilder.setSmallIcon(getSmallIcon())
                                    .setContentTitle(AppChecker.getAppName(AppContext.getContext()))
                                    .setContentText(connectionText)
                                    .setContentIntent(pendingIntent)
                                    .addExtras(buildExtras())
                                    .build();

                            if (innerFlags != null) {
                                notification.flags = innerFlags;
                            }
                            // Reposting under ID 291 replaces the previous notification and
                            // restores foreground state after the stopForeground(false) in
                            // postToNotificationBar.
                            startForeground(291, notification);
                        }
                    }
                });
    }

    /**
     * Runs only for updates without a device name. Each branch builds a template holding "%s" and
     * leaves the actual post to the callback in updateConnectionNotification; a flag outside 0 to
     * 3 posts nothing.
     */
    private void postToNotificationBar(int flag) {
        // Drops foreground status but keeps the current notification visible until the
        // asynchronous update re-enters the foreground.
        stopForeground(false);
        Logger.debug("ForgroundService","postToNotificationBar: " + "  " + flag);
        if (flag == 3) {
            // With the adapter off no query is made, and the method returns after
            // cancelNotification.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                cancelNotification();
                return;
            }
            // 服务创建时调用，查询当前连接状态
            final TorsazoApiClient client = TorsazoClient.getInstance();
            // Any connected node means connected; no node hands over to ConnectStatusCallback,
            // which checks whether a connection is configured.
            WearableApi.CHANNEL_API.getConnectedNodes(client)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            handleResult((NodeApi.GetConnectedNodesResult) result);
                        }

                        public void handleResult(NodeApi.GetConnectedNodesResult result) {
                            if (!result.getNodes().isEmpty()) {
                                String connected = "%s "
                                        + AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_connect);
                                updateConnectionNotification(connected, Notification.FLAG_NO_CLEAR);
                            } else {
                                ResultCallback callback = new ConnectStatusCallback();
                                WearableApi.DATA_API.getConfig(client)
                                        .setResultCallback(callback);
                            }
                        }
                    });
        } else if (flag == 1) {
            // 蓝牙连上时调用
            String connected = "%s "
                    + AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_connect);
            updateConnectionNotification(connected, Notification.FLAG_NO_CLEAR);
        } else if (flag == 2) {
            // 蓝牙端断开时调用
            String disconnect = "%s "
                    + AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_disconnect);
            // Null flags leave the disconnected notification without FLAG_NO_CLEAR.
            updateConnectionNotification(disconnect, null);
        } else if (flag == 0) {
            // 正在连接蓝牙时调用
            String bluetooth_is_connecting_head = AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_is_connecting_head);
            String bluetooth_is_connecting_fail = AppContext.getContext().getResources().getString(
                    com.torsazo.companion.R.string.bluetooth_is_connecting_fail);
            // The device name lands between the head and fail strings, matching the text
            // showStatus builds when a name is given directly.
            String processing = bluetooth_is_connecting_head + "%s" + bluetooth_is_connecting_fail;
            updateConnectionNotification(processing, Notification.FLAG_NO_CLEAR);
        }
    }

    public void cancelNotification() {
    }

    /**
     * KITKAT_WATCH is API 20, so API 21 and later get the tic drawable and older versions the
     * launcher icon.
     */
    private int getSmallIcon() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            return com.torsazo.companion.R.drawable.tic;
        } else {
            return com.torsazo.companion.R.drawable.ic_launcher;
        }
    }

    private Bundle buildExtras() {
        final Bundle extras = new Bundle();
        // Each notification built in this class carries this boolean extra set to true.
        extras.putBoolean("disallow.ticwear", true);
        return extras;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification along with foreground status.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    /**
     * Handles the configuration result when no node is connected: a missing or disabled
     * configuration counts as disconnected, an enabled one as connecting. Either way
     * updateConnectionNotification runs a second getConfig to read the device name; a failed
     * status here posts nothing.
     */
    class ConnectStatusCallback implements ResultCallback {
        private ConnectStatusCallback() {
        }

        @Override
        public void onResult(Result result) {
            handleResult((WearableConfigApi.GetConfigResult) result);
        }

        public void handleResult(WearableConfigApi.GetConfigResult result) {
            if (result.getStatus().isSuccess()) {
                if (result.getConnectionConfiguration() == null || !result.getConnectionConfiguration().isEnabled()) {
                    String disconnect = "%s "
                            + AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_disconnect);
                    updateConnectionNotification(disconnect, null);
                } else {
                    String bluetooth_is_connecting_head = AppContext.getContext().getResources().getString(com.torsazo.companion.R.string.bluetooth_is_connecting_head);
                    String bluetooth_is_connecting_fail = AppContext.getContext().getResources().getString(
                            com.torsazo.companion.R.string.bluetooth_is_connecting_fail);
                    String processing = bluetooth_is_connecting_head + "%s" + bluetooth_is_connecting_fail;
                    updateConnectionNotification(processing, Notification.FLAG_NO_CLEAR);
                }
            }
        }
    }
}
