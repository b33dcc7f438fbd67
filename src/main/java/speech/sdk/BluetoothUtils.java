package speech.sdk;

import android.bluetooth.BluetoothDevice;

import com.torsazo.wear.companion.setup.DevicePref;

/**
 * Bluetooth checks for pairing.
 */
public class BluetoothUtils {

    /**
     * A bonded device is special when it is the watch this app paired last (DevicePref): its bond
     * is the app's own, so pairing goes on over it instead of asking the user to unpair first.
     */
    public static boolean isSpecialDevice(BluetoothDevice device) {
        return device != null && device.getAddress().equalsIgnoreCase(
                new DevicePref(AppContext.getContext()).getAddress());
    }
}
