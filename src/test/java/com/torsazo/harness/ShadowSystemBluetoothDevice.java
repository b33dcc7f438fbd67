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
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's Bluetooth bonding, as Android does it: createBond to a device in range (a stand-in
 * watch that is on, see WatchLink.startWatch) is taken, and the system broadcasts the bond state
 * BONDING and then BONDED (the watch accepts), each with the device and the state before it; the
 * device is then among the adapter's bonded devices. A device out of range keeps Robolectric's
 * answer (setCreatedBond).
 */
@Implements(BluetoothDevice.class)
public class ShadowSystemBluetoothDevice extends ShadowBluetoothDevice {
    /** The addresses of the devices in range: the stand-in watches that are on (each test's own, see HostSetup). */
    static final Set<String> inRange = ConcurrentHashMap.newKeySet();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        if (!inRange.contains(device.getAddress())) {
            return super.createBond();
        }
        setBondState(BluetoothDevice.BOND_BONDING);
        new Handler(Looper.getMainLooper()).post(() -> {
            broadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.add(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
            broadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        });
        return true;
    }

    private void broadcast(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
