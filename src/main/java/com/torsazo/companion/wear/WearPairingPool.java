package com.torsazo.companion.wear;

/**
 * The watch the phone works with: the id of the current node, and the states a paired watch's
 * link can be in.
 */
public class WearPairingPool {
    public enum ConnectionState {
        ConnectedNearby, ConnectedCloud, Disconnected
    }

    private static final WearPairingPool INSTANCE = new WearPairingPool();
    private volatile String currentNodeId;

    public static WearPairingPool getInstance() {
        return INSTANCE;
    }

    public void setCurrentNodeId(String nodeId) {
        currentNodeId = nodeId;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }
}
