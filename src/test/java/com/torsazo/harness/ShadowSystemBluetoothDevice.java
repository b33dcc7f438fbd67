package com.torsazo.harness;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's Bluetooth bonding, as Android does it: createBond to a device in range (a stand-in
 * watch that is on, see WatchLink.startWatch) is taken, and the system broadcasts the bond state
 * BONDING and then BONDED (the watch accepts), each with the device and the state before it; the
 * device is then among the adapter's bonded devices. A device out of range keeps Robolectric's
 * answer (setCreatedBond). An RFCOMM socket to a service that a device in range listens on
 * (services) is that connection's own, and the service gets its far end; any other is
 * Robolectric's one socket (the watch link's, see WatchLink.startWatch).
 */
@Implements(BluetoothDevice.class)
public class ShadowSystemBluetoothDevice extends ShadowBluetoothDevice {
    /** The addresses of the devices in range: the stand-in watches that are on (each test's own, see HostSetup). */
    static final Set<String> inRange = ConcurrentHashMap.newKeySet();
    /** What listens on a device's RFCOMM service (by address/UUID): it gets each connection's input and output. */
    static final Map<String, BiConsumer<InputStream, OutputStream>> services = new ConcurrentHashMap<>();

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

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BiConsumer<InputStream, OutputStream> service = services.get(device.getAddress() + "/" + uuid);
        if (service == null || !inRange.contains(device.getAddress())) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        service.accept(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return socket;
    }

    private void broadcast(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
