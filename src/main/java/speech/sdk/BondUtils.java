package speech.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Bond calls that BluetoothDevice keeps hidden, made by reflection.
 */
public class BondUtils {
    private static final String TAG = "BondUtils";

    /** Cancels a bonding in progress; false when the call failed. */
    public static boolean cancelBonding(BluetoothDevice device) {
        return invoke(device, "cancelBondProcess");
    }

    /** Removes the device's bond; false when the call failed. */
    public static boolean removeBond(BluetoothDevice device) {
        return invoke(device, "removeBond");
    }

    private static boolean invoke(BluetoothDevice device, String method) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod(method).invoke(device);
        } catch (Exception e) {
            Logger2.e(TAG, method + " failed", e);
            return false;
        }
    }
}
