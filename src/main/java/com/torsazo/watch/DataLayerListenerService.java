/*
 * Receives data-layer callbacks from the connected peer and routes them onward: each message goes
 * to both MessageDispatcher and MessageProxyDispatcher, and each batch of data changes goes to
 * DataEventDispatcher. When a peer connects, it marks TransmitionClient connected, stores the
 * peer's name and address, pushes headset and platform-level data items, and starts location and
 * sync work. When the peer disconnects, it clears the flag, cancels recognition for that peer and
 * pauses location. sDisconnectByUser is shared state set outside this class and consumed on the
 * next disconnect.
 */
package com.torsazo.watch;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.stream.TimeSyncManager;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.wear.msgproxy.MessageProxyDispatcher;
import com.torsazo.wear.msgproxy.server.MmsWearableClient;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import speech.sdk.ConnectionHelper;
import speech.sdk.DataEventBuffer;
import speech.sdk.DataMap;
import speech.sdk.ListenerService;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.DataItemBuilder;
import speech.sdk.WearableApi;
import speech.sdk.WearableConfigApi;
import speech.sdk.OldTracker;
import speech.sdk.Logger2;
import speech.sdk.StringUtils;
import speech.sdk.LocationManager;
import speech.sdk.NotificationBroadcasts;
import speech.sdk.SpeechClient;

public class DataLayerListenerService extends ListenerService {
    private static final String TAG = "DataLayerService";
    /**
     * Set to true before a disconnect the user asked for; onPeerDisconnected reads and resets it,
     * so it applies to one disconnect only.
     */
    public static AtomicBoolean sDisconnectByUser = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        Logger2.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger2.d(TAG, "onMessageReceived() path:" + messageEvent.getPath());
        // Both dispatchers see every message; MessageDispatcher falls back to a no-op receiver
        // when no path prefix matches, so the proxy call still runs.
        MessageDispatcher.dispatchMessage(messageEvent, getApplicationContext());
        MessageProxyDispatcher.getInstance(this).onMessageReceived(
                messageEvent.getSourceNodeId(),
                messageEvent.getPath(),
                messageEvent.getData());
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        DataEventDispatcher.dispatchDataEvent(dataEvents, getApplicationContext());
    }

    @Override
    public void onPeerConnected(Node2 peer) {
        Logger2.d(TAG, "onPeerConnected");
        // Setting the flag also creates or refreshes the media-controls manager in
        // TransmitionClient.
        TransmitionClient.getInstance().setIsConnected(true);
        TimeSyncManager.onPeerConnected(this);
        // Asynchronous: the name and address are stored later in the result callback, so they may
        // not yet be saved when the calls below run.
        saveDeviceInfo();
        NotificationBroadcasts.sendConnectStatus(1, null);
        TransmitionClient.getInstance().sendMessage("/watchface/depth_diy_data_sync", "");
        ConnectionHelper.onConnected();
        sendHeadsetState();
        sendPhoneVersion();

        CheckAwService.startCheck(this);
        LocationManager.getInstance().startLocationUpdates();
        LocationManager.getInstance().refreshLocation();
        CalendarSyncIntentService.requestSyncIfStale(this);
        // The proxy client's node list becomes exactly this peer; onPeerDisconnected clears it to
        // an empty list.
        MmsWearableClient.getInstance(this).updateConnectedNodes(Collections.singletonList(peer));
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
        Logger2.i(TAG, "onPeerDisconnected %s", sDisconnectByUser.get());
        TransmitionClient.getInstance().setIsConnected(false);
        TimeSyncManager.onPeerDisconnected(this);
        NotificationBroadcasts.sendConnectStatus(2, null);
        SpeechClient.getInstance().cancelRecognizer(peer.getId());
        // compareAndSet both reads and clears the user flag: if it was true, true is tracked and
        // the flag becomes false, so a later disconnect with no new request reports false. The log
        // above reads the flag before this reset.
        OldTracker.getInstance().trackDisconnect(
                LocationManager.getInstance().getCurrentLocation().getCity(),
                sDisconnectByUser.compareAndSet(true, false));
        LocationManager.getInstance().pauseLocationUpdates();
        LocationManager.getInstance().releaseLocation();
        MmsWearableClient.getInstance(this).updateConnectedNodes(Collections.<Node2>emptyList());
    }

    @Override
    public void onDestroy() {
        Logger2.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void saveDeviceInfo() {
        WearableApi.DATA_API.getConfig(TorsazoClient.getInstance())
                .setResultCallback(new ResultCallback<WearableConfigApi.GetConfigResult>() {
                    @Override
                    public void onResult(WearableConfigApi.GetConfigResult result) {
                        // Nothing is stored or tracked when the result, its status or the
                        // connection name is missing, or when the call failed; the address is not
                        // checked and is saved as returned.
                        if (result == null || result.getStatus() == null ||
                                !result.getStatus().isSuccess() ||
                                StringUtils.isEmpty(result.getConnectionConfiguration().getName())) {
                            return;
                        }

                        String deviceName = result.getConnectionConfiguration().getName();
                        String mac = result.getConnectionConfiguration().getAddress();
                        CompanionSetting.setDeviceName(deviceName);
                        CompanionSetting.setDeviceAddress(
                                DataLayerListenerService.this.getApplicationContext(), mac);

                        Logger2.i(TAG, "saveDeviceInfo %s, %s", deviceName, mac);
                        // Connection tracking happens only after the device info is saved, so a
                        // failed config lookup leaves no connect record.
                        OldTracker.getInstance().trackConnect(
                                LocationManager.getInstance().getCurrentLocation().getCity());
                    }
                });
    }

    private void sendHeadsetState() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only the wired headset is checked; the Bluetooth value is always sent as 0.
        int wiredHeadsetState = audioManager.isWiredHeadsetOn() ? 1 : 0;
        Logger2.d(TAG, "sendHeadsetState btHeadsetState=0 wiredHeadset=" + wiredHeadsetState);
        DataItemBuilder dataItemBuilder =
                DataItemBuilder.fromPath("/incomingcall/incoming_call/headset_state");
        dataItemBuilder.setUrgent();
        DataMap dataMap = dataItemBuilder.getDataMap();
        dataMap.putInt("btHeadsetState", 0);
        dataMap.putInt("wiredHeadsetState", wiredHeadsetState);
        WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), dataItemBuilder.toPutDataRequest());
    }

    private void sendPhoneVersion() {
        DataItemBuilder dataItemBuilder =
            DataItemBuilder.fromPath("/incomingcall/incoming_call/phone_version");
        dataItemBuilder.setUrgent();
        DataMap dataMap = dataItemBuilder.getDataMap();
        // The value is 1 on API 21 or newer and 0 otherwise; the flag travels as an int, not a
        // boolean.
        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        dataMap.putInt("isLollipop", isLollipop ? 1 : 0);
        WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), dataItemBuilder.toPutDataRequest());
    }
}
