package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothDevice;

/**
 * The pairing steps' calls to their host (SetupActivity): Bluetooth went on or off, a device was
 * picked, its name became known, and the pairing failed or succeeded.
 */
public interface StateCallback {
    void btEnable();

    void btDisable();

    void pairDevice(BluetoothDevice bluetoothDevice);

    void setDeviceName(String deviceName);

    void pairFail(BluetoothDevice bluetoothDevice);

    void pairSuccess();
}
