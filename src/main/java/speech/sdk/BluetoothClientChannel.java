/*
 * Client side of a Bluetooth link. setName(address) starts a connect thread to that device. A
 * delivered socket arrives in onSocketConnected, which starts an IO thread and reports
 * STATE_CONNECTED. A connect failure arrives as onConnected() and yields STATE_CONN_FAILED; a
 * closed link arrives as onDisconnected() and yields STATE_CONN_LOST. connect() tears both threads
 * down and resets to STATE_NONE, while disconnect() only logs. State-changing methods are
 * synchronized, so thread callbacks and caller calls run one at a time.
 */
package speech.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;

public class BluetoothClientChannel extends BluetoothPeer implements Channel.OnConnectedListener, Channel.OnDisconnectedListener {

    /**
     * Present only from setName until the connect attempt is torn down.
     */
    private BluetoothConnectThread connectThread;
    /**
     * Owns the socket streams; write and isListening act only while it exists.
     */
    private BluetoothIoThread connectedThread;

    @Override
    public String getAddress() {
        return "BC";
    }

    @Override
    public synchronized void connect() {
        BtLog.e("BluetoothClient", "stop");
        disconnectThreads();
        updateState(State.STATE_NONE);
    }

    /**
     * Listeners are detached before cancel and shutdown, so a late failure or close callback from
     * a torn-down thread cannot reach this channel and change its state.
     */
    private void disconnectThreads() {
        if (connectThread != null) {
            connectThread.removeConnectListener((OnSocketListener) this);
            connectThread.removeFailListener((OnConnectedListener) this);
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.setCloseListener(null);
            connectedThread.setDataListener(null);
            connectedThread.shutdown();
            connectedThread = null;
        }
    }

    @Override
    public synchronized void disconnect() {
        BtLog.e("BluetoothClient", "start");
    }

    @Override
    public boolean write(byte[] data, Node2 destinationNode) {
        try {
            if (connectedThread != null) {
                return connectedThread.write(data);
            }
        } catch (Exception e) {
            BtLog.e("BluetoothClient", "send, failed, length: " + data.length, e);
        }
        return false;
    }

    @Override
    public boolean isListening() {
        try {
            if (connectedThread != null) {
                // Reports the IO thread's flush result, or false without an IO thread or on an
                // exception.
                return connectedThread.flush();
            }
        } catch (Exception e) {
            BtLog.e(BtVar.TAG, "flush, failed", e);
        }
        return false;
    }

    @Override
    public synchronized void setName(String address) {
        BtLog.e("BluetoothClient", "connect, address: " + address);
        // Repeat calls while connecting or connected are ignored. STATE_NONE, STATE_CONN_FAILED
        // and STATE_CONN_LOST all allow a new attempt.
        if (state == State.STATE_CONNECTING || state == State.STATE_CONNECTED) {
            BtLog.e(BtVar.TAG, "connect, skip, state: " + state);
            return;
        }

        disconnectThreads();
        // Start the thread to connect with the given device
        BluetoothDevice device = ChannelHandler.getBluetoothAdapter().getRemoteDevice(address);
        connectThread = new BluetoothConnectThread(device, BtVar.BtSocketType.SECURE_ANDROID_CLIENT);
        connectThread.addConnectListener((OnSocketListener) this);
        connectThread.addFailListener((OnConnectedListener) this);
        connectThread.start();
        // STATE_CONNECTING is set only after the thread has started; the guard above relies on it
        // to block a second attempt.
        updateState(State.STATE_CONNECTING);
    }

    @Override
    public synchronized void onConnected() {
        BtLog.e("BluetoothClient", "onConnectionFail");
        disconnectThreads();
        updateState(State.STATE_CONN_FAILED);
    }

    @Override
    public synchronized void onDisconnected() {
        BtLog.e("BluetoothClient", "onConnectionLost");
        disconnectThreads();
        updateState(State.STATE_CONN_LOST);
    }

    @Override
    public synchronized void onSocketConnected(BluetoothSocket socket, BtVar.BtSocketType socketType) {
        BtLog.e("BluetoothClient", "onConnected");
        // A leftover IO thread is silenced before shutdown, so its close callback cannot report a
        // lost connection for the new socket.
        if (connectedThread != null) {
            connectedThread.setCloseListener(null);
            connectedThread.setDataListener(null);
            connectedThread.shutdown();
        }

        try {
            // Peer identity is updated before STATE_CONNECTED, so state listeners see getId and
            // getName of the new device.
            updateFromDevice(socket.getRemoteDevice());

            // Start the thread to manage the connection and perform transmissions
            connectedThread = new BluetoothIoThread(socket, socket.getInputStream(), socket.getOutputStream());
            // A close reaches onDisconnected, and received bytes reach BluetoothPeer.onRead, which
            // passes them to the data listeners.
            connectedThread.setCloseListener(this);
            connectedThread.setDataListener(this);
            connectedThread.start();
            updateState(State.STATE_CONNECTED);
        } catch (IOException e) {
            BtLog.e("BluetoothClient", "Failed to create bluetooth io thread", e);
            // Stream failure is treated as a lost connection. The call re-enters this object's
            // monitor, which Java permits from the same thread.
            onDisconnected();
        }
    }
}
