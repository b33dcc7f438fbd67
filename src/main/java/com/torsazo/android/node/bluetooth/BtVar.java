/*
 * Holds constants for the Bluetooth node code: a log tag, four fixed UUIDs and an enum of socket
 * roles, which Channel's socket listener reports with each connected BluetoothSocket.
 */
package com.torsazo.android.node.bluetooth;

import com.torsazo.wear.util.LogUtils;

import java.util.UUID;

public class BtVar {
    public static final String TAG = LogUtils.makeLogTag("BtTransferService");

    public static final UUID SECURE_UUID =
            UUID.fromString("58724AF1-54FA-9D9E-E9F0-5FE143DBD517");
    public static final UUID SECURE_IOS_UUID =
            UUID.fromString("7903EA8C-1C2A-9350-092A-47FD746ADD9C");
    public static final UUID ANDROID_UUID =
            UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFF");
    public static final UUID IOS_UUID = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFE");

    /**
     * Each role pairs a platform, Android or iOS, with the server or client side of a secure
     * connection.
     */
    public enum BtSocketType {
        SECURE_ANDROID_SERVER,
        SECURE_ANDROID_CLIENT,
        SECURE_IOS_SERVER,
        SECURE_IOS_CLIENT
    }
}
