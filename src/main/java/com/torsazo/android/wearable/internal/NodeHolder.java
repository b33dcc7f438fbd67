/*
 * Describes one node as a Node2, with equality and hash taken from the id alone, which
 * updateNodeId can change after construction.
 */
package com.torsazo.android.wearable.internal;

import speech.sdk.Node2;

/**
 * A node as the service reports it: id, display name and whether it is directly connected.
 */
public class NodeHolder implements Node2 {
    private String id;
    private final String displayName;
    private final boolean nearby;

    public NodeHolder(String id, String displayName, boolean nearby) {
        this.id = id;
        this.displayName = displayName;
        this.nearby = nearby;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isNearby() {
        return nearby;
    }

    /**
     * Changing the id changes hashCode, so a holder kept in a hash set or as a map key has to be
     * removed before and added back after.
     */
    public void updateNodeId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // A null id makes the holder unequal to everything, itself included.
        return o instanceof NodeHolder && id != null && id.equals(((NodeHolder) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "NodeHolder[id=" + id + ", name=" + displayName + ", nearby=" + nearby + "]";
    }
}
