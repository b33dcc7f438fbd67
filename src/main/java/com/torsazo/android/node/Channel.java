package com.torsazo.android.node;

import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.bluetooth.BtVar;

import speech.sdk.Node2;

/**
 * A connection to a remote device, with listener callbacks for socket, data, connect, disconnect
 * and state changes.
 */
public interface Channel {

    /**
     * The state of the connect step.
     */
    enum State {
        STATE_NONE, // we’re doing nothing
        STATE_LISTEN, // now listening for incoming connections
        STATE_CONNECTING, // now initiating an outgoing connection
        STATE_CONNECTED, // now connected to a remote device
        STATE_CONN_LOST, // connection lost to a remote device
        STATE_CONN_FAILED // connection failed to a remote device
    }

    interface OnSocketListener {
        void onSocketConnected(BluetoothSocket socket, BtVar.BtSocketType type);
    }

    interface OnReadListener {
        void onRead(byte[] data);
    }


    interface OnConnectedListener {
        void onConnected();
    }

    interface OnDisconnectedListener {
        void onDisconnected();
    }

    interface OnStateChangeListener {
        /**
         * Both states are passed so a listener can react to a specific transition, such as
         * CONNECTED to CONN_LOST.
         */
        void onStateChanged(State oldState, State newState, Channel channel);
    }
    String getId();

    String getAddress();

    String getName();

    boolean isConnected();

    boolean isListening();

    /**
     * Returns whether the data was accepted for sending to targetNode.
     */
    boolean write(byte[] data, Node2 targetNode);

    void setName(String name);

    void connect();

    void disconnect();

    boolean isSecure();
}
