/*
 * Waits for one inbound RFCOMM connection on a background thread. The constructor opens the server
 * socket, retrying if that fails. run() then blocks in accept() and either hands the socket,
 * tagged with its type, to the accept listeners, or calls onConnected() on each fail listener when
 * no server socket exists or accept() throws. cancel() closes the server socket, which aborts a
 * pending accept() and so also ends in the failure path. Listeners must be registered before
 * start() to hear the outcome.
 */
package speech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothAcceptThread extends Thread {

    // Server socket listening connections
    private BluetoothServerSocket serverSocket = null;
    // Listener from the line to notify it an inbound connection.
    private List<Channel.OnSocketListener> acceptListeners = new ArrayList<Channel.OnSocketListener>();
    /**
     * These listeners hear about failure only, through OnConnectedListener's onConnected()
     * callback.
     */
    private List<Channel.OnConnectedListener> failListeners = new ArrayList<Channel.OnConnectedListener>();
    // Type of the socket accepting.
    private BtVar.BtSocketType socketType;

    public BluetoothAcceptThread(BluetoothAdapter adapter, BtVar.BtSocketType socketType) {
        this.socketType = socketType;
        // With a disabled adapter no attempt is made, serverSocket stays null, and run() reports
        // failure straight away.
        if (adapter.isEnabled()) {
            // try to listen up to three times, waiting between attempts
            int tempTry = 3;
            // The post-decrement gives three passes, logged as attempts 1, 2 and 3 (3 - 2, 3 - 1,
            // 3 - 0). A 500 ms sleep follows each failure, including the last, so the constructor
            // can block its caller for about 1.5 s plus listen time.
            while (tempTry-- > 0) {
                BtLog.i(BtVar.TAG, "Listen to the bluetooth socket at times %d", 3 - tempTry);
                serverSocket = createServerSocket(adapter);
                if (null != serverSocket) {
                    return;
                } else {
                    SystemClock.sleep(500);
                }
            }
        }
    }

    /**
     * Returns null when listening throws IOException. Any socket type other than the two server
     * types throws IllegalArgumentException, which this catch does not take, so it escapes the
     * constructor.
     */
    private BluetoothServerSocket createServerSocket(BluetoothAdapter adapter) {
        BluetoothServerSocket tmp = null;
        try {
            switch (socketType) {
                case SECURE_ANDROID_SERVER:
                    // Android-side clients must connect with SECURE_UUID to reach this socket.
                    tmp = adapter.listenUsingRfcommWithServiceRecord(
                            "BluetoothTransferSecure", BtVar.SECURE_UUID);
                    break;
                case SECURE_IOS_SERVER:
                    // The iOS-facing server registers under ANDROID_UUID with its own service
                    // name.
                    tmp = adapter.listenUsingRfcommWithServiceRecord(
                            "BluetoothIosTransfer", BtVar.ANDROID_UUID);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Bluetooth accept thread cannot create socket of type "
                                    + socketType.name());
            }
        } catch (IOException e) {
            BtLog.i(BtVar.TAG, "Socket Type: " + socketType + " listen() failed", e);
        }
        return tmp;
    }

    @Override
    public void run() {
        BluetoothSocket socket;
        setName("AcceptThread." + socketType);
        try {
            if (null != serverSocket) {
                SystemClock.sleep(100);
                BtLog.i(BtVar.TAG, "Socket Type: %s BEGIN mAcceptThread %s", socketType, this);
                // Blocks until a client connects or the socket is closed. Only one connection is
                // accepted per run, and the server socket stays open until cancel().
                socket = serverSocket.accept();
                BtLog.i(BtVar.TAG, "remote Bt address: %s", socket.getRemoteDevice().getAddress());
            } else {
                // No server can be listened
                notifyFailed();
                return;
            }
        } catch (Exception e) {
            BtLog.i(BtVar.TAG, "Socket Type: " + socketType + " accept() failed", e);
            notifyFailed();
            return;
        }
        // This call is outside the try, so an exception from an accept listener is not reported as
        // an accept failure; it propagates out of run().
        notifyAccepted(socket);
        BtLog.i(BtVar.TAG, "END mAcceptThread, socket Type: %s", socketType);
    }

    private void notifyAccepted(BluetoothSocket socket) {
        for (Channel.OnSocketListener listener: acceptListeners) {
            listener.onSocketConnected(socket, socketType);
        }
    }

    private void notifyFailed() {
        for (Channel.OnConnectedListener listener: failListeners) {
            listener.onConnected();
        }
    }

    public void cancel() {
        try {
            if (null != serverSocket) {
                BtLog.i(BtVar.TAG, "Socket Type %s cancel %s", socketType, this);
                serverSocket.close();
            }
        } catch (IOException e) {
            BtLog.e(BtVar.TAG, "Socket Type " + socketType + " close() of server failed", e);
        }
    }

    public void addAcceptListener(Channel.OnSocketListener listener) {
        acceptListeners.add(listener);
    }

    public void removeAcceptListener(Channel.OnSocketListener listener) {
        acceptListeners.remove(listener);
    }

    public void addFailListener(Channel.OnConnectedListener listener) {
        failListeners.add(listener);
    }

    public void removeFailListener(Channel.OnConnectedListener listener) {
        failListeners.remove(listener);
    }
}
