/*
 * Carries one received message as a MessageEvent: request id, sending node id, path and payload,
 * all set once in the constructor and returned as stored, the payload array included.
 */
package com.torsazo.android.wearable.internal;

import speech.sdk.MessageEvent;

/**
 * A message received from a node.
 */
public class MessageEventHolder implements MessageEvent {
    private final int requestId;
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    public MessageEventHolder(int requestId, String sourceNodeId, String path, byte[] data) {
        this.requestId = requestId;
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getSourceNodeId() {
        return sourceNodeId;
    }

    @Override
    public String toString() {
        // A null payload reports size 0, the same as an empty array, so the printed size alone
        // cannot tell them apart.
        return "MessageEventHolder[requestId=" + requestId + ", path=" + path + ", source=" + sourceNodeId
                + ", size=" + (data == null ? 0 : data.length) + "]";
    }
}
