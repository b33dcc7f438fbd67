package speech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Readies a device for pairing: a watch that shows up in a scan is waiting to be paired, so a bond
 * the phone still holds with it is stale and goes first; a running discovery is cancelled, as it
 * slows the bonding down.
 */
public class BluetoothBondHelper {

    public static void prepareDevice(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (device.getBondState() != BluetoothDevice.BOND_NONE) {
            removeBond(device);
        }
    }

    public static boolean removeBond(BluetoothDevice device) {
        return BondUtils.removeBond(device);
    }
}
