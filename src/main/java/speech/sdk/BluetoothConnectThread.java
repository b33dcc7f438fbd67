/*
 * Opens one outgoing RFCOMM connection to a remote device on its own thread and reports the result
 * to listeners. The constructor builds the socket, choosing the service UUID from the socket type,
 * but only while the adapter is enabled. run then cancels discovery and blocks in connect. On
 * success it passes the connected socket to every connect listener; otherwise it calls onConnected
 * on every fail listener. cancel, called from another thread, closes the socket, so a blocked
 * connect throws and the failure path runs.
 */
package speech.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothConnectThread extends Thread {
    private final BluetoothSocket socket;
    /**
     * Each of these receives the socket and its type once connect succeeds.
     */
    private List<Channel.OnSocketListener> connectListeners = new ArrayList();
    /**
     * Despite the listener type, these hear of failure: their onConnected is called when no socket
     * exists or connect throws.
     */
    private List<Channel.OnConnectedListener> failListeners = new ArrayList();
    private String remoteAddress;
    private BtVar.BtSocketType type;

    public BluetoothConnectThread(BluetoothDevice device, BtVar.BtSocketType socketType) {
        BluetoothSocket tmp = null;
        this.type = socketType;
        // With the adapter off no socket is created, so run goes straight to reporting failure.
        if (ChannelHandler.getBluetoothAdapter().isEnabled()) {
            try {
                this.remoteAddress = device.getAddress();
                // Only the two client types are handled; any other type throws
                // IllegalArgumentException out of the constructor, because the catch below takes
                // only IOException.
                switch (socketType) {
                    case SECURE_ANDROID_CLIENT:
                        tmp = device.createRfcommSocketToServiceRecord(BtVar.SECURE_UUID);
                        break;
                    case SECURE_IOS_CLIENT:
                        tmp = device.createRfcommSocketToServiceRecord(BtVar.IOS_UUID);
                        break;
                    default:
                        throw new IllegalArgumentException("Bluetooth connect thread cannot create socket of type " + this.type.name());
                }
            } catch (IOException e) {
                // A creation failure is only logged; the socket stays null and run later reports
                // failure.
                TransferLogger.error(BtVar.TAG, "Socket Type: " + socketType + " create() failed", e);
            }
        }
        this.socket = tmp;
    }

    @Override
    public void run() {
        setName("ConnectThread" + this.type);
        try {
            if (this.socket != null) {
                if (DebugConfig.debugEnabled) {
                    BtLog.debug(BtVar.TAG, "BEGIN mConnectThread SocketType:" + this.type + ", remote device: " + this.remoteAddress);
                }
                // Discovery is stopped first because an ongoing scan slows a connection attempt.
                ChannelHandler.getBluetoothAdapter().cancelDiscovery();
                // Blocks until the link is up or an exception is thrown, including when cancel
                // closes the socket meanwhile.
                this.socket.connect();
                if (DebugConfig.debugEnabled) {
                    BtLog.debug(BtVar.TAG, "succeeded to connect");
                }
                notifyConnected();
                // The return keeps the success path from reaching the failure notice below.
                return;
            }
            if (DebugConfig.debugEnabled) {
                BtLog.warn(BtVar.TAG, "no mmSocket created");
            }
            notifyConnectFailed();
        } catch (Exception e) {
            TransferLogger.error(BtVar.TAG, "Fail to connect", e);
            try {
                // The socket is closed before failure is reported; a close error is only logged
                // and the report still goes out.
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (Exception e2) {
                TransferLogger.error(BtVar.TAG, "unable to close() " + this.type + " socket during connection failure", e2);
            }
            notifyConnectFailed();
        }
    }

    private void notifyConnectFailed() {
        for (Channel.OnConnectedListener listener : new ArrayList<>(this.failListeners)) { // a listener may remove itself
            listener.onConnected();
        }
    }

    private void notifyConnected() {
        for (Channel.OnSocketListener listener : new ArrayList<>(this.connectListeners)) { // a listener may remove itself
            listener.onSocketConnected(this.socket, this.type);
        }
    }

    /**
     * May be called from any thread; with no socket it does nothing, and a close error is only
     * logged.
     */
    public void cancel() {
        try {
            if (this.socket != null) {
                if (DebugConfig.debugEnabled) {
                    BtLog.debug(BtVar.TAG, "close BC mmSocket");
                }
                this.socket.close();
            }
        } catch (IOException e) {
            TransferLogger.error(BtVar.TAG, "close() of connect " + this.type + " socket failed", e);
        }
    }

    public void addConnectListener(Channel.OnSocketListener listener) {
        this.connectListeners.add(listener);
    }

    public void removeConnectListener(Channel.OnSocketListener listener) {
        this.connectListeners.remove(listener);
    }

    public void addFailListener(Channel.OnConnectedListener listener) {
        this.failListeners.add(listener);
    }

    public void removeFailListener(Channel.OnConnectedListener listener) {
        this.failListeners.remove(listener);
    }
}
