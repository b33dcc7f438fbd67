package com.torsazo.wear.msgproxy.server;

import android.content.Context;

import com.torsazo.companion.TorsazoClient;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.Node2;
import speech.sdk.WearableApi;

/**
 * The message proxy's server: knows the connected watch nodes (kept up to date by the data-layer
 * listener) and sends the proxy's messages to them through the data layer.
 */
public class MmsWearableClient {
    private static MmsWearableClient instance;
    private final Context context;
    private volatile List<Node2> nodes = new ArrayList<>();

    private MmsWearableClient(Context context) {
        this.context = context;
    }

    public static synchronized MmsWearableClient getInstance(Context context) {
        if (instance == null) {
            instance = new MmsWearableClient(context.getApplicationContext());
        }
        return instance;
    }

    public void updateConnectedNodes(List<Node2> connected) {
        nodes = new ArrayList<>(connected);
    }

    public boolean isConnected() {
        return !nodes.isEmpty();
    }

    public void sendMessage(String path, byte[] data) {
        for (Node2 node : nodes) {
            WearableApi.MESSAGE_API.sendMessage(TorsazoClient.getInstance(context), node.getId(), path, data);
        }
    }
}
