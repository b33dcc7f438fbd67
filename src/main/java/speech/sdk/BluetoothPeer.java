/*
 * Holds the identity of the remote Bluetooth device and passes incoming bytes to the data
 * listeners inherited from BaseChannel. updateFromDevice fills all three identity fields at once;
 * until it runs, getId and getMappedAddress return null and getName returns the empty string.
 */
package speech.sdk;

import android.bluetooth.BluetoothDevice;

import com.torsazo.android.node.Channel;

public abstract class BluetoothPeer extends BaseChannel implements Channel.OnSocketListener, Channel.OnReadListener {
    private String mappedAddress = null;
    private String hardwareAddress = null;
    private String deviceName = "";

    @Override
    public void onRead(byte[] data) {
        for (OnReadListener listener : dataListeners) {
            listener.onRead(data);
        }
    }

    public String getMappedAddress() {
        return mappedAddress;
    }

    @Override
    public String getId() {
        return hardwareAddress;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    public void updateFromDevice(BluetoothDevice device) {
        // Resolved through NodeService from the hardware address; setMappedAddress can overwrite
        // it later.
        mappedAddress = NodeService.getInstance().resolveNodeId(device.getAddress());
        hardwareAddress = device.getAddress();
        deviceName = device.getName();
    }

    public void setMappedAddress(String address) {
        mappedAddress = address;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
