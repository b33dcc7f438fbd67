package com.torsazo.wear.msgproxy;

import android.content.Context;

/**
 * Hands each message that the data layer delivers to the message proxy's listeners.
 */
public class MessageProxyDispatcher {
    private static MessageProxyDispatcher instance;

    public static synchronized MessageProxyDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new MessageProxyDispatcher();
        }
        return instance;
    }

    public void onMessageReceived(String sourceNodeId, String path, byte[] data) {
        MessageProxyClient.getInstance().deliver(sourceNodeId, path, data);
    }
}
