/*
 * Bridges an abstract-namespace local socket named "/adb-hub" to an RFCOMM Bluetooth connection
 * with the bonded device whose address comes from the wearable config. Bytes from a root or shell
 * client reach the Bluetooth side, and replies come back. onCreate sets the running flag, starts a
 * PipeControlThread and watches the global ADB setting, and the service stops itself when ADB is
 * turned off. Each control loop connects both endpoints in parallel, then runs one pump thread per
 * direction until an I/O error, then starts over. A pump failure or onDestroy calls
 * closeAllSockets, which clears the shared local and Bluetooth socket references so the next loop
 * builds fresh connections. Every state change is published as a sticky broadcast.
 */
package com.torsazo.watch.apps.adboverbluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.companion.TorsazoClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import speech.sdk.AdbSettings;
import speech.sdk.CloseableRegistry;
import speech.sdk.StreamPump;
import speech.sdk.TransferLogger;
import speech.sdk.WearableApi;
import speech.sdk.WearableConfigApi;

public class AdbHubService extends Service {
    private static final String TAG = "AdbHubService";
    /**
     * The remote side must listen under this same UUID, because createRfcommSocketToServiceRecord
     * looks the service up by it.
     */
    public static final UUID serviceUuid = UUID.fromString("6c6e6276-98a7-4b7f-a691-b95b7771bf7a");

    private Context context;
    private ContentObserver adbEnabledObserver;
    /**
     * Holds the streams of both connected sockets, so closeAllSockets can release them together
     * through closeAll().
     */
    private CloseableRegistry dataPipe = new CloseableRegistry();
    /**
     * Guards only the running flag, which the control, connect and pump loops all poll.
     */
    private Object stateLock = new Object();
    private boolean running;
    /**
     * The control, connect and pump threads share these references; a non-null value means that
     * endpoint is live, as broadcastServiceState reports.
     */
    private AtomicReference<BluetoothSocket> btSocket = new AtomicReference<>();
    private AtomicReference<LocalServerSocket> localServerSocket = new AtomicReference<>();
    private AtomicReference<LocalSocket> localSocket = new AtomicReference<>();
    /**
     * Serializes closeAllSockets, because both pump threads can fail and call it at the same
     * moment when a link drops.
     */
    private Object closeLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "on create start.");
        context = getApplicationContext();
        // Must be set before the control thread starts, or its while loop would exit at once.
        setRunning(true);

        (new PipeControlThread()).start();

        // Monitor for changes to the ADB settings.
        adbEnabledObserver = createAdbObserver();
        // With notifyForDescendants false, only changes to the exact ADB_ENABLED URI trigger the
        // observer.
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, adbEnabledObserver);

        broadcastServiceState();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "on start command start.");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy start.");
        context.getContentResolver().unregisterContentObserver(adbEnabledObserver);
        // Clearing the flag before closing sockets makes the pumps and the control loop exit after
        // the resulting IOException, instead of reconnecting.
        setRunning(false);

        closeAllSockets();
        broadcastServiceState();
    }

    private void setRunning(boolean running) {
        synchronized (stateLock) {
            this.running = running;
        }
    }

    private boolean isRunning() {
        synchronized (stateLock) {
            return running;
        }
    }

    /**
     * Closes the server socket, then the local client, then the Bluetooth socket, then the
     * registered streams, and finally broadcasts the new state.
     */
    private void closeAllSockets() {
        synchronized (closeLock) {
            Log.d(TAG, "close everything start.");
            // Force the accept() call to be aborted.
            LocalSocket localSocket = this.localSocket.get();
            LocalServerSocket localServerSocket = this.localServerSocket.get();
            // Non-null only once acceptLocalSocket has run at least once.
            if (localServerSocket != null) {
                // Connect to the socket in order to cancel the blocking accept() call.
                if (localSocket == null) {
                    try {
                        localSocket = new LocalSocket();
                        Log.d(TAG, "close server socket, address = "
                                + localServerSocket.getLocalSocketAddress().getName());
                        // Connecting a throwaway client makes the blocked accept() return, so
                        // udAcceptThread and the join in createSockets can finish. The throwaway
                        // socket sits in the local variable, so the block below closes it as well.
                        localSocket.connect(localServerSocket.getLocalSocketAddress());
                    } catch (IOException e) {
                        Log.w(TAG, "failed to connect server socket.", e);
                    }
                }

                // Now it should be safe to completely close the server socket.
                try {
                    Log.d(TAG, "before close server socket.");
                    localServerSocket.close();
                    Log.d(TAG, "after close server socket.");
                } catch (IOException e) {
                    Log.w(TAG, "close local server socket failed.", e);
                }
            }

            if (localSocket != null) {
                try {
                    // The reference is cleared before closing, so the broadcast below reports the
                    // host as disconnected and the next loop accepts a new client.
                    this.localSocket.set(null);
                    localSocket.close();
                } catch (IOException e) {
                    Log.w(TAG, "close BT socket failed.", e);
                }
            }

            BluetoothSocket fd = this.btSocket.get();
            if (fd != null) {
                try {
                    // Clearing the reference makes the next connect thread dial again instead of
                    // reusing a closed socket.
                    this.btSocket.set(null);
                    fd.close();
                } catch (IOException e) {
                    Log.w(TAG, "close BT socket failed.", e);
                }
            }

            dataPipe.closeAll();
            broadcastServiceState();
        }
    }

    private void broadcastServiceState() {
        boolean isRunning = isRunning();
        // host_connected means a local client is attached, and target_connected means the
        // Bluetooth link is up. Sticky delivery lets late receivers read the last state.
        boolean isConnected = localSocket.get() != null;
        boolean isPaired = btSocket.get() != null;

        Intent intent = new Intent("com.torsazo.ticwear.companion.BT_HUB_SERVICE_CHANGED");
        intent.putExtra("service_running", isRunning);
        intent.putExtra("host_connected", isConnected);
        intent.putExtra("target_connected", isPaired);
        sendStickyBroadcast(intent);
    }

    private ContentObserver createAdbObserver() {
        // new Handler() binds to the looper of the thread that calls this, which is the thread
        // running onCreate, so onChange is delivered there.
        return new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                boolean adbEnabled = AdbSettings.isAdbEnabled(context);
                if (!adbEnabled) {
                    // Stopping the service leads to onDestroy, which tears down every socket.
                    AdbHubService.this.stopSelf();
                }
            }
        };
    }

    /**
     * Runs the connect-then-pump cycle; the four fields hold the worker threads of the current
     * cycle.
     */
    class PipeControlThread extends Thread {
        private Thread btConnectThread;
        private Thread udAcceptThread;
        private Thread udToBtThread;
        private Thread btToUdThread;

        public PipeControlThread() {
            super("PipeControlThread");
        }

        @Override
        public void run() {
            Log.d(TAG, "PipeControlThread run start.");
            // Example: the Bluetooth link is up but no host is connected. The connect thread
            // finishes, the accept thread blocks until a client arrives, and then both pumps
            // start.
            while (isRunning()) {
                Log.d(TAG, "PipeControlThread loop start.");
                createSockets();
                // Shutdown can arrive while the connects are blocked; breaking here avoids
                // starting pumps on torn-down sockets.
                if (!isRunning()) break;

                startPipeThreads();
                Log.d(TAG, "PipeControlThread loop finish.");
            }
            Log.d(TAG, "PipeControlThread run finish.");
        }

        /**
         * Runs both connects in parallel and waits for both. An endpoint whose reference is still
         * set is reused, so only a missing side is re-established.
         */
        private void createSockets() {
            Log.d(TAG, "createSockets start");

            btConnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isRunning()) {
                        Log.d(TAG, "before create BT connect socket.");
                        try {
                            BluetoothSocket btSocket = AdbHubService.this.btSocket.get();
                            if (btSocket == null) {
                                btSocket = connectBluetoothSocket();
                            }

                            if (btSocket != null) {
                                dataPipe.register(btSocket.getInputStream());
                                dataPipe.register(btSocket.getOutputStream());
                                broadcastServiceState();
                            }
                        } catch (java.io.IOException e) {
                            Log.w(TAG, "accept BT socket failed.", e);
                            // The one-second pause runs on the connect thread that the control
                            // loop joins, so a failing connect is retried at most about once a
                            // second.
                            pauseBeforeRetry();
                        }
                    }
                }
            }, "AdbHubService-BtConnectThread");

            udAcceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isRunning()) {
                        Log.d(TAG, "before create socket.");
                        try {
                            LocalSocket localSocket = AdbHubService.this.localSocket.get();
                            if (localSocket == null) {
                                localSocket = acceptLocalSocket();
                            }

                            if (localSocket != null) {
                                dataPipe.register(localSocket.getInputStream());
                                dataPipe.register(localSocket.getOutputStream());
                                broadcastServiceState();
                            }
                        } catch (java.io.IOException e) {
                            Log.w(TAG, "accepted BT socket failed.", e);
                            pauseBeforeRetry();
                        }
                    }
                }
            }, "AdbHubService-UdAcceptThread");

            btConnectThread.start();
            udAcceptThread.start();

            // Both joins are needed because the pumps require both endpoints. If the wait is
            // interrupted, the pumps still start, and their null checks end them at once.
            try {
                btConnectThread.join();
                udAcceptThread.join();
            } catch (InterruptedException e) {
                Log.w(TAG, "interrupted", e);
            }
        }

        /**
         * Each pump re-reads both references and returns at once if either is missing, so a
         * half-connected cycle ends and the control loop tries again.
         */
        private void startPipeThreads() {
            udToBtThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LocalSocket localSocket = AdbHubService.this.localSocket.get();
                    BluetoothSocket btSocket = AdbHubService.this.btSocket.get();
                    if (localSocket == null || btSocket == null) return;

                    try {
                        InputStream udInputStream = localSocket.getInputStream();
                        OutputStream btOutputStream = btSocket.getOutputStream();
                        StreamPump udToBtPump =
                                new StreamPump("AdbHubServiceUdToBt", new byte[1024], udInputStream, btOutputStream);

                        while (isRunning()) {
                            // Transfers run chunk by chunk through a 1024-byte buffer, checking
                            // the running flag between chunks.
                            udToBtPump.transferOnce();
                        }
                    } catch (IOException e) {
                        // Closing everything also makes the opposite pump's blocked read or write
                        // fail, so both threads end and startPipeThreads returns.
                        closeAllSockets();
                        Log.w(TAG, "run UdToBtThread failed.", e);
                    }
                }
            }, "AdbHubService-UdToBtThread");

            btToUdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket btSocket = AdbHubService.this.btSocket.get();
                    LocalSocket localSocket = AdbHubService.this.localSocket.get();

                    if (localSocket == null || btSocket == null) return;

                    try {
                        InputStream btInputStream = btSocket.getInputStream();
                        OutputStream udOutputStream = localSocket.getOutputStream();
                        StreamPump btToUdPump =
                                new StreamPump("AdbHubServiceBtToUd", new byte[1024], btInputStream, udOutputStream);

                        while (isRunning()) {
                            btToUdPump.transferOnce();
                        }
                    } catch (IOException e) {
                        closeAllSockets();
                        Log.w(TAG, "run BtToUdThread failed.", e);
                    }
                }
            }, "AdbHubService-BtToUdThread");

            udToBtThread.start();
            btToUdThread.start();

            try {
                udToBtThread.join();
                btToUdThread.join();
            } catch (InterruptedException e) {
                Log.w(TAG, "interrupted", e);
            }
        }

        private LocalSocket acceptLocalSocket() throws IOException {
            LocalServerSocket localServerSocket = new LocalServerSocket("/adb-hub");
            // Published before accept() so closeAllSockets can find it and wake the accept.
            AdbHubService.this.localServerSocket.set(localServerSocket);

            TransferLogger.log(TAG, "before LocalServerSocket.accept().");
            LocalSocket localSocket = localServerSocket.accept();
            TransferLogger.log(TAG, "after LocalServerSocket.accept().");

            // Only accept connections from root or shell.
            int uid = localSocket.getPeerCredentials().getUid();
            if (uid != 0 && uid != 2000) {
                TransferLogger.log(TAG, "Rejecting LocalSocket connection. UID " + uid
                        + " is not root or shell.");
                localSocket.close();
                localSocket = null;
            }
            // Closing the server after one accept allows a single host client per session and
            // frees the name for the next loop.
            localServerSocket.close();

            // A rejected client is stored as null, so the caller registers nothing and this
            // cycle's pumps return immediately.
            AdbHubService.this.localSocket.set(localSocket);
            broadcastServiceState();

            return localSocket;
        }

        /**
         * Returns null without throwing when no matching bonded device exists. A failed connect
         * throws IOException, so the caller pauses before retrying.
         */
        private BluetoothSocket connectBluetoothSocket() throws IOException {
            BluetoothDevice device = findBondedDevice();
            if (device == null) {
                Log.d(TAG, "connected bluetooth device is null.");
                return null;
            }

            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            } catch (Exception e){
                Log.w(TAG, "create socket failed.", e);
            }

            try {
                Log.d(TAG, "connected start.");
                socket.connect();
                // Stored only after connect() succeeds, so a non-null btSocket always means a
                // connected link.
                btSocket.set(socket);
                Log.d(TAG, "connected finish.");
            } catch (IOException | RuntimeException e) {
                // Don't leave the socket open when the connection attempt fails.
                try {
                    socket.close();
                } catch (Exception exception) {
                    Log.w(TAG, "close BT socket failed.", exception);
                }
                // Convert RuntimeException to IOException.
                throw new IOException("connect bluetooth socket exception", e);
            }
            broadcastServiceState();
            return socket;
        }

        /**
         * Blocks on await() for the wearable config, then matches its address against the
         * adapter's bonded devices. Returns null if the request fails, the address is empty, or no
         * bonded device has that address.
         */
        private BluetoothDevice findBondedDevice() {
            WearableConfigApi.GetConfigResult config =
                    WearableApi.DATA_API.getConfig(TorsazoClient.getInstance()).await();
            if (!config.getStatus().isSuccess()) {
                Log.w(TAG, "get config failed.");
                return null;
            }
            String bondedDeviceAddress = config.getConnectionConfiguration().getAddress();
            if (!TextUtils.isEmpty(bondedDeviceAddress)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    if (bondedDeviceAddress.equals(device.getAddress())) {
                        Log.d(TAG, "match device = " + device);
                        return device;
                    }
                }
            }
            return null;
        }

        private void pauseBeforeRetry() {
            try {
                sleep(1000);
            } catch (InterruptedException e1) {
                Log.w(AdbHubService.TAG, "pause err ", e1);
            }
        }
    }
}
