package com.torsazo.wear.ble;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch-side Bluetooth LE link to an iPhone companion, as the push service sees it: its
 * listeners hear the companion come and go and the messages it sends. The phone app holds no LE
 * link (it talks to the watch over RFCOMM), so here the companion is never connected and no
 * message arrives.
 */
public class BleServiceClient {
    private final Context context;
    private final List<BleListener> listeners = new CopyOnWriteArrayList<>();
    private boolean companionConnected;

    public interface BleListener {
        void onCompanionConnected();

        void onCompanionDisconnected();

        void onMessageReceived(String path, byte[] payload);

        String getServiceName();

        void onInitialStatus(boolean bleConnected, boolean apConnected);
    }

    public BleServiceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(BleListener listener) {
        listeners.add(listener);
        listener.onInitialStatus(companionConnected, false);
    }

    public void removeListener(BleListener listener) {
        listeners.remove(listener);
    }

    public boolean isCompanionConnected() {
        return companionConnected;
    }

    public void close() {
        listeners.clear();
    }
}
