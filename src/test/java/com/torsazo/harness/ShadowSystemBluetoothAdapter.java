package com.torsazo.harness;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The system's Bluetooth adapter, as Android has it: turning it on or off is broadcast
 * (ACTION_STATE_CHANGED, with the new and the old state); once discovery has started, each device
 * in range (the stand-in watches that are on) is reported found (ACTION_FOUND, with the device,
 * its name and signal strength), and after 12 s the scan ends (ACTION_DISCOVERY_FINISHED).
 */
@Implements(BluetoothAdapter.class)
public class ShadowSystemBluetoothAdapter extends ShadowBluetoothAdapter {
    private static final long SCAN_MILLIS = 12000;
    private int scan;

    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean enable() {
        return turn(BluetoothAdapter.STATE_ON, super::enable);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return turn(BluetoothAdapter.STATE_OFF, super::disable);
    }

    private boolean turn(int state, java.util.function.BooleanSupplier change) {
        int before = getState();
        boolean done = change.getAsBoolean();
        if (before != state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, before));
        }
        return done;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        int started = ++scan;
        Handler main = new Handler(Looper.getMainLooper());
        for (String address : ShadowSystemBluetoothDevice.inRange) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50)));
        }
        main.postDelayed(() -> {
            if (started == scan && isDiscovering()) {
                cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }, SCAN_MILLIS);
        return true;
    }
}
