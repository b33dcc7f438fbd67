package com.torsazo.wear.msgproxy;

import com.torsazo.wear.msgproxy.server.MmsWearableClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import speech.sdk.AppContext;

/**
 * The app's side of the message proxy: sends messages to the connected watch through the proxy
 * server and hands the messages that reach the proxy to its listeners.
 */
public class MessageProxyClient {
    public interface MessageListener {
        void onMessageReceived(String nodeId, String path, byte[] data);
    }

    private static MessageProxyClient instance;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized MessageProxyClient getInstance() {
        if (instance == null) {
            instance = new MessageProxyClient();
        }
        return instance;
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /** True while the proxy server has a connected watch to send to. */
    public boolean isProxyServiceConnected() {
        return MmsWearableClient.getInstance(AppContext.get()).isConnected();
    }

    public void sendMessage(String path) {
        sendMessage(path, new byte[0]);
    }

    public void sendMessage(String path, byte[] data) {
        MmsWearableClient.getInstance(AppContext.get()).sendMessage(path, data);
    }

    void deliver(String nodeId, String path, byte[] data) {
        for (MessageListener listener : listeners) {
            listener.onMessageReceived(nodeId, path, data);
        }
    }
}
