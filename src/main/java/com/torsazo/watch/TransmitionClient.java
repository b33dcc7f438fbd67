/*
 * Lazily created singleton that sends messages to the peer through the wearable message API and
 * holds the connection flag set by the listener service. Each sendMessage overload funnels into
 * the node-id version, and those without a node id use DEFAULT_NODE. Changing the connection flag
 * also starts or stops the media-controls manager.
 */
package com.torsazo.watch;

import com.torsazo.companion.TorsazoClient;

import java.io.UnsupportedEncodingException;

import speech.sdk.AppContext;
import speech.sdk.WearableApi;
import speech.sdk.MediaControlsManager;
import speech.sdk.TransferLogger;

public class TransmitionClient {
    private static String TAG = "TransmitionClient";
    private static TransmitionClient sInstance;
    private MediaControlsManager mMediaControlTransporter;
    private boolean mIsConnected;

    private TransmitionClient() {
    }

    public static synchronized TransmitionClient getInstance() {
        if (sInstance == null) {
            sInstance = new TransmitionClient();
        }
        return sInstance;
    }

    public void setIsConnected(boolean isConnected) {
        this.mIsConnected = isConnected;
        if (isConnected) {
            initPlayController();
        } else {
            unInitPlayController();
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void sendAction(String path) {
        // Actions are sent as one zero byte of data.
        this.sendMessage(path, new byte[1]);
    }

    public void sendMessage(String path, String msg) {
        try {
            this.sendMessage(path, msg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            TransferLogger.e(TAG, "UnsupportedEncodingException", e);
        }

    }

    public void sendMessage(String path, byte[] data) {
        this.sendMessage(DEFAULT_NODE, path, data);
    }

    public void sendMessage(String nodeId, String path, byte[] data) {
        if (TransferLogger.isDebug()) {
            // A null payload is logged as length 0 and is still passed to the send call.
            int length = data == null ? 0 : data.length;
            TransferLogger.d(TAG, String.format("sendMessage() path: %s;data.length: %s", path, length));
        }
        WearableApi.MESSAGE_API.sendMessage(TorsazoClient.getInstance(), nodeId, path, data);
    }

    private static final String DEFAULT_NODE = "default_node";

    private void initPlayController() {
        // The manager is created once and reused across reconnects; each connect refreshes its
        // client, and a disconnect only stops it without clearing the field.
        if (this.mMediaControlTransporter == null) {
            this.mMediaControlTransporter = new MediaControlsManager(AppContext.getContext());
        }

        this.mMediaControlTransporter.refreshClient();
    }

    private void unInitPlayController() {
        if (this.mMediaControlTransporter != null) {
            this.mMediaControlTransporter.onStopped();
        }
    }

}
