/*
 * Serves the accepting side of a Bluetooth link. disconnect() starts an accept thread and moves to
 * STATE_LISTEN. An accepted socket is wrapped in a BluetoothIoThread and the state becomes
 * STATE_CONNECTED. connect() tears both down and returns to STATE_NONE. The server listens to the
 * accept thread for sockets and failures, and to the IO thread for data and close.
 * closeIoAndAccept unregisters it before stopping either thread, so torn-down threads cannot
 * report back. write sends one frame through the IO thread, and isListening flushes it.
 */
package speech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;

public class BluetoothServer extends BluetoothPeer implements Channel.OnConnectedListener, Channel.OnDisconnectedListener {
    private BluetoothAcceptThread acceptThread;
    private Context context;
    private BluetoothIoThread ioThread;

    public BluetoothServer(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized void connect() {
        BtLog.debug("BluetoothServer", "stop");
        closeIoAndAccept();
        updateState(Channel.State.STATE_NONE);
    }

    @Override
    public synchronized void disconnect() {
        BtLog.debug("BluetoothServer", "start");
        // Skipped while connected or already listening, so repeated calls do not open a second
        // accept thread.
        if (!this.isConnected()) {
            if (!(this.state == Channel.State.STATE_LISTEN)) {
                BluetoothAdapter mAdapter = ChannelHandler.getBluetoothAdapter();
                closeIoAndAccept();
                if (this.acceptThread == null) {
                    this.acceptThread = new BluetoothAcceptThread(mAdapter, BtVar.BtSocketType.SECURE_ANDROID_SERVER);
                    // Registered both for accepted sockets and for accept failure, which arrives
                    // through onConnected.
                    this.acceptThread.addAcceptListener(this);
                    this.acceptThread.addFailListener(this);
                    this.acceptThread.start();
                }
                updateState(Channel.State.STATE_LISTEN);
                return;
            }
        }
        BtLog.debug("BluetoothServer", "start, skip, state: " + this.state);
    }

    @Override
    public synchronized void onSocketConnected(BluetoothSocket socket, BtVar.BtSocketType socketType) {
        BtLog.debug("BluetoothServer", "onConnected");
        // Drops the accept thread and any older IO thread, so one link is served at a time.
        closeIoAndAccept();
        try {
            updateFromDevice(socket.getRemoteDevice());

            this.ioThread = new BluetoothIoThread(socket, socket.getInputStream(), socket.getOutputStream());
            // Listeners are set before start so that the first frame or an early disconnect is not
            // missed.
            this.ioThread.setCloseListener(this);
            this.ioThread.setDataListener(this);
            this.ioThread.start();
            updateState(Channel.State.STATE_CONNECTED);
        } catch (IOException e) {
            BtLog.debug("BluetoothServer", "Failed to get bluetooth streams", e);
            // Missing streams are reported like a lost link, giving STATE_CONN_LOST.
            onDisconnected();
        }

    }

    private void closeIoAndAccept() {
        if (this.acceptThread != null) {
            this.acceptThread.removeAcceptListener(this);
            this.acceptThread.removeFailListener(this);
            this.acceptThread.cancel();
            this.acceptThread = null;
        }
        if (this.ioThread != null) {
            // Clearing the close listener first keeps the shutdown's own socket close from being
            // reported as a lost connection.
            this.ioThread.setCloseListener(null);
            this.ioThread.shutdown();
            this.ioThread = null;
        }
    }

    @Override
    public boolean write(byte[] data, Node2 device) {
        try {
            if (this.ioThread != null) {
                return this.ioThread.write(data);
            }
        } catch (Exception e) {
            BtLog.debug("BluetoothServer", "send, failed, length: " + data.length, e);
        }
        return false;
    }

    @Override
    public boolean isListening() {
        try {
            if (this.ioThread != null) {
                // Flushes frames buffered by earlier writes; returns false when no IO thread
                // exists or the flush did not finish.
                return this.ioThread.flush();
            }
        } catch (Exception e) {
            BtLog.debug("BluetoothServer", "flush, failed", e);
        }
        return false;
    }

    @Override
    public void setName(String name) {
        BtLog.debug("BluetoothServer", "connect, do nothing");
    }

    @Override
    public void onDisconnected() {
        BtLog.debug("BluetoothServer", "onConnectionLost");
        updateState(Channel.State.STATE_CONN_LOST);
    }

    @Override
    public void onConnected() {
        BtLog.debug("BluetoothServer", "onConnectionFail");
        // The accept thread calls this when accepting fails.
        updateState(Channel.State.STATE_CONN_FAILED);
    }

    @Override
    public String getAddress() {
        return "BS";
    }
}
