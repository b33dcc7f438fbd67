/*
 * Pairs this device with a Bluetooth device and then waits for a wearable data connection to it,
 * reporting the result to a PairListener. pairWithDevice calls start, which resets state and
 * creates a check thread, then either goes straight to onBonded or calls setUp and runs
 * CreateBondTask. Bond and adapter broadcasts are posted to mEventHandler; onBonded schedules
 * CheckHandler, which polls connected nodes and the data config until the device's address matches
 * or retries run out. mPairStarted gates the success, fail and timeout paths; each calls stop,
 * which clears it, so only the first of them reaches the listener per run. release must be called
 * once to undo the receiver and peer-listener registration made by the constructor.
 */
package com.torsazo.wear.companion.setup;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.TransmitionClient;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import speech.sdk.BondUtils;
import speech.sdk.Logger;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.NotificationBroadcasts;
import speech.sdk.WearableApi;
import speech.sdk.WearableConfigApi;

/**
 * As a PeerListener this receives onPeerConnected from the channel API; it is registered in the
 * constructor and removed in release.
 */
public class BluetoothPairManager implements NodeApi.PeerListener {

    private static final String TAG = "BluetoothPairManager";

    //Pair message list
    private static final int MSG_PAIRED = 0;
    private static final int MSG_PAIR_FAILURE = 1;
    private static final int MSG_BT_ENABLE =  2;
    private static final int MSG_BT_DISABLE = 3;
    private static final int MSG_CHECK_CONNECT = 4;
    /**
     * Counts bond retries after a bond drops back to BOND_NONE: with 3, retry counts 0, 1 and 2
     * start a new task, and count 3 reports failure, so at most four bond tasks run per pairing.
     */
    private static final int MAX_BOND_RETRY_COUNT = 3;

    /**
     * Set only in onBonded, so it is non-null once the target has bonded; onPeerConnected compares
     * it with mTargetDevice to know bonding finished.
     */
    private BluetoothDevice mBluetoothDevice;
    private Context mContext;
    private PairListener mPairListener;
    private boolean mPairStarted;
    private CreateBondTask mCreateBondTask;
    /**
     * Becomes true on the first BOND_BONDING broadcast; a BOND_NONE counts as a failed attempt
     * only after this, and it stops the setUp callback from starting a second bond task.
     */
    private boolean mBondingStarted;
    private int mBondRetryCount = 0;
    private CheckHandler mCheckHandler;
    private BluetoothDevice mTargetDevice;

    public interface PairListener {
        void onSuccess(BluetoothDevice btDevice);
        void onFail(BluetoothDevice btDevice);
        void onTimeout(BluetoothDevice btDevice);
        void onBluetoothEnabled();
        void onBluetoothDisabled();
    }
    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the manager; results from CheckHandler run on its own thread instead.
     */
    private Handler mEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAIRED:
                    onBonded((BluetoothDevice)msg.obj);
                    break;
                case MSG_PAIR_FAILURE:
                    pairFail((BluetoothDevice)msg.obj);
                    break;
                case MSG_BT_ENABLE:
                    bluetoothEnabled();
                    break;
                case MSG_BT_DISABLE:
                    bluetoothDisabled();
                    break;
            }
        };
    };

    private BroadcastReceiver mBondActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to BOND_NONE, which takes the retry or failure path if
                // bonding has started.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.debug(TAG, "Receive the state : " + state
                        + " bondingStarted " + mBondingStarted + ", bondRetryCount = " + mBondRetryCount);
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        mBondingStarted = true;
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // Bond completions for devices other than the current target are ignored.
                        if (mTargetDevice != null && mTargetDevice.equals(btDevice)) {
                            onPairResult(MSG_PAIRED, btDevice);
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // The BOND_NONE path uses the device from the intent, not mTargetDevice,
                        // for the retry.
                        if (mPairStarted && mBondingStarted) {
                            if (mBondRetryCount < MAX_BOND_RETRY_COUNT) {
                                executeCreateBondTask(btDevice);
                                mBondRetryCount++;
                            } else {
                                onPairResult(MSG_PAIR_FAILURE, btDevice);
                            }
                        }
                        break;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Transitional states such as turning on or off fall through and are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_OFF) {
                    onPairResult(MSG_BT_DISABLE, null);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    onPairResult(MSG_BT_ENABLE, null);
                }
            }
        }

        // Posts the result to mEventHandler so the handling runs on that handler's looper rather
        // than directly in onReceive.
        private void onPairResult(int resultMsg, BluetoothDevice btDevice) {
            mEventHandler.obtainMessage(resultMsg, btDevice).sendToTarget();
        }
    };

    /**
     * The receiver and peer listener stay registered across stop and start; only release removes
     * them.
     */
    public BluetoothPairManager(Context context, PairListener listener) {
        mContext = context;
        mPairListener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBondActionReceiver, filter);

        WearableApi.CHANNEL_API.addPeerListener(TorsazoClient.getInstance(), this);
    }

    @Override
    public void onPeerConnected(Node2 node) {
        Logger.debug(TAG, "onPeerConnected()");
        // Ignored unless a pairing is running and the target has reached onBonded, which sets
        // mBluetoothDevice.
        if(!mPairStarted || mTargetDevice == null || !mTargetDevice.equals(mBluetoothDevice)) {
            return;
        }
        if(node.isNearby()) {
            Logger.debug(TAG, "isNearby pairSuccess");
            pairSuccess(mBluetoothDevice);
        } else {
            // Asks the data API to connect to the bonded device with the same configuration
            // CheckHandler uses when its check fails.
            ConnectionConfiguration config = new ConnectionConfiguration(
                            mBluetoothDevice.getName(),
                            mBluetoothDevice.getAddress(),
                            1,
                            5002, true);
            WearableApi.DATA_API.connect(TorsazoClient.getInstance(), config);
            Logger.debug(TAG, "is not nearby, Set config to connect to " + mBluetoothDevice.getName());
        }
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
    }

    public void pairWithDevice(final BluetoothDevice btDevice) {
        // mPairStarted is set first so pairFail passes its gate; the listener then gets
        // onFail(null), and stop clears the flag again.
        if(btDevice == null) {
            Logger.debug(TAG, "Bluetooth device is null.");
            mPairStarted = true;
            pairFail(null);
            return;
        }

        mTargetDevice = btDevice;
        // start must run before onBonded, because onBonded posts to the mCheckHandler that start
        // creates.
        start();

        int bondState = btDevice.getBondState();
        if (bondState == BluetoothDevice.BOND_BONDED) {
            Logger.debug(TAG, "Bluetooth device state is bonded, call onBonded.");
            onBonded(btDevice);
        } else {
            // First, disable connection then run create bond task.
            Logger.debug(TAG, "Will disable connection then createBond.");
            WearableApi.DATA_API.setUp(TorsazoClient.getInstance()).setResultCallback(
                    new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                    if(result != null && result.isSuccess()) {
                        Logger.debug(TAG, "disableConnection success");
                    }
                    // The bond task starts whether or not setUp succeeded; it is skipped only if a
                    // BOND_BONDING broadcast already arrived.
                    if (!mBondingStarted) {
                        executeCreateBondTask(btDevice);
                    }
                }
            });
        }
    }

    private void start() {
        Logger.debug(TAG, "start");

        mPairStarted = true;
        mBondingStarted = false;
        mBondRetryCount = 0;

        // Quits the previous check thread so a repeated pairWithDevice does not leave a stale
        // thread and retry counter running; each new CheckHandler starts with a fresh budget.
        if (mCheckHandler != null) {
            mCheckHandler.getLooper().quit();
        }
        HandlerThread checkThread = new HandlerThread("CheckHandler");
        checkThread.start();
        mCheckHandler = new CheckHandler(checkThread.getLooper(), this);
    }

    /**
     * Queued event messages are removed too, so a bond result posted before stop is dropped; the
     * receiver stays registered, so the manager can be reused.
     */
    public void stop() {
        Logger.debug(TAG, "stop");
        mPairStarted = false;

        if (mCheckHandler != null) {
            mCheckHandler.removeCallbacksAndMessages(null);
            mCheckHandler.getLooper().quit();
        }

        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }

        cancelCreateBondTask();
    }

    public void release() {
        Logger.debug(TAG, "release");
        mPairStarted = false;
        // unregisterReceiver throws if the receiver is not registered, so release is meant to be
        // called only once per instance.
        mContext.unregisterReceiver(mBondActionReceiver);
        WearableApi.CHANNEL_API.removePeerListener(TorsazoClient.getInstance(), this);

        if (mCheckHandler != null) {
            mCheckHandler.removeCallbacksAndMessages(null);
            mCheckHandler.getLooper().quit();
        }

        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }

        cancelCreateBondTask();
    }

    /**
     * The first connection check runs one second after bonding, on the check thread.
     */
    private void onBonded(BluetoothDevice btDevice) {
        if(!mPairStarted) {
            return;
        }

        Logger.debug(TAG, "onBonded(). mms start connect");
        mBluetoothDevice = btDevice;
        mCheckHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, 1000);
        NotificationBroadcasts.sendConnectStatus(0, btDevice.getName());
    }

    private void pairSuccess(BluetoothDevice btDevice) {
        if(!mPairStarted) {
            return;
        }
        // stop clears mPairStarted before the listener runs, so a later fail or timeout for the
        // same run returns at its gate.
        stop();
        if(mPairListener != null) {
            Logger.debug(TAG, "pairSuccess");
            mPairListener.onSuccess(btDevice);
        }
    }

    private void pairFail(BluetoothDevice btDevice) {
        if(!mPairStarted) {
            return;
        }
        stop();
        if(mPairListener != null) {
            Logger.debug(TAG, "pairFail");
            mPairListener.onFail(btDevice);
        }
    }

    private void pairTimeout(BluetoothDevice btDevice) {
        if(!mPairStarted) {
            return;
        }
        stop();
        if(mPairListener != null) {
            Logger.debug(TAG, "pairTimeout");
            mPairListener.onTimeout(btDevice);
        }
    }

    private void bluetoothEnabled() {
        if(mPairListener != null) {
            Logger.debug(TAG, "bluetoothEnabled");
            mPairListener.onBluetoothEnabled();
        }
    }

    /**
     * Unlike the outcome methods this has no mPairStarted gate, so the listener hears of the
     * adapter turning off even when no pairing is running.
     */
    private void bluetoothDisabled() {
        stop();
        if(mPairListener != null) {
            Logger.debug(TAG, "bluetoothDisabled");
            mPairListener.onBluetoothDisabled();
        }
    }

    private void executeCreateBondTask(BluetoothDevice btDevice) {
        // Cancels any running task first so only one createBond loop works on a device at a time.
        cancelCreateBondTask();
        mCreateBondTask = new CreateBondTask(btDevice);
        mCreateBondTask.execute();
    }

    private void cancelCreateBondTask() {
        if (mCreateBondTask != null && !mCreateBondTask.isCancelled()) {
            // cancel(true) interrupts the worker thread, so a pending Thread.sleep throws
            // InterruptedException and the loop ends with false.
            mCreateBondTask.cancel(true);
        }
    }

    class CreateBondTask extends AsyncTask<Void, Void, Boolean> {

        private BluetoothDevice mDevice;

        public CreateBondTask(BluetoothDevice device) {
            super();
            mDevice = device;
        }

        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }

            boolean success = false;
            // Up to ten createBond calls, each failure followed by a 500 ms sleep, so a device
            // that never accepts costs about five seconds; the logged count runs from 9 down to 0.
            int count = 10;

            try {
                Logger.debug(TAG, "createBond, bondState = " + mDevice.getBondState());
                // A bond already in progress is cancelled so the new createBond starts from a
                // fresh attempt.
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    BondUtils.cancelBonding(mDevice);
                }

                while (count-- > 0 && !success && !isCancelled()) {
                    success = mDevice.createBond();

                    Logger.debugFormat(TAG, "count = %d, createBond = %b", count, success);
                    if (!success) {
                        Thread.sleep(500);
                    }
                }
            } catch (InterruptedException ie) {
                success = false;
                Logger.logException(TAG, "createBond InterruptedException", ie);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a false result is a failure here; true means the request was accepted, and the
            // final outcome comes later through the BOND_STATE broadcast.
            if (!isCancelled() && !result) {
                pairFail(mDevice);
            }
        }
    }

    /**
     * Holds the manager through a WeakReference so queued messages do not keep it reachable; it
     * runs on its own HandlerThread, so the blocking awaits of up to five seconds each do not
     * block the caller's looper.
     */
    static class CheckHandler extends Handler {
        private static final int MAXIMUM_RETRY_TIME = 6;
        /**
         * Retry budget for failed connection checks; each start creates a new handler, so it
         * begins at 6 for every pairing.
         */
        int count = MAXIMUM_RETRY_TIME;

        WeakReference<BluetoothPairManager> mBluetoothPairManager;

        CheckHandler(Looper looper, BluetoothPairManager pairManager) {
            super(looper);
            mBluetoothPairManager = new WeakReference<BluetoothPairManager>(pairManager);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothPairManager pairManager = mBluetoothPairManager.get();
            if(pairManager == null || !pairManager.mPairStarted) {
                return;
            }

            if(MSG_CHECK_CONNECT == msg.what) {
                TorsazoApiClient client = TorsazoClient.getInstance(pairManager.mContext);
                NodeApi.GetConnectedNodesResult nodesResult = WearableApi.CHANNEL_API.getConnectedNodes(client)
                        .await(5, TimeUnit.SECONDS);
                boolean isConnect = false;
                if (nodesResult.getStatus().isSuccess()) {
                    List<? extends Node2> nodes = nodesResult.getNodes();
                    // Only the first connected node is checked, and it must report itself as
                    // nearby.
                    if (!nodes.isEmpty() && nodes.get(0).isNearby()) {
                        WearableConfigApi.GetConfigResult configResult = WearableApi.DATA_API.getConfig(client)
                                .await(5, TimeUnit.SECONDS);
                        if (configResult.getStatus().isSuccess()) {
                            Logger.debug(TAG, "mms connect success." );
                            ConnectionConfiguration configuration = configResult.getConnectionConfiguration();
                            // Success needs the connection config's address to equal the bonded
                            // device's address; a connection to any other device keeps the check
                            // going.
                            if (configuration.getAddress() != null && configuration.getAddress().equals(pairManager.mBluetoothDevice.getAddress())) {
                                Logger.debug(TAG, "mms getAddress success." );
                                isConnect = true;
                                TransmitionClient.getInstance().setIsConnected(true);
                                NotificationBroadcasts.sendConnectStatus(1, null);
                                pairManager.pairSuccess(pairManager.mBluetoothDevice);
                            }
                        }
                    }
                }

                // On failure the connection is requested again and the check repeats every five
                // seconds. Trace: count goes 6, 5, …, 0 over six failures; the seventh calls
                // pairTimeout, which is about 31 seconds after bonding plus await time.
                if (!isConnect) {
                    ConnectionConfiguration config = new ConnectionConfiguration(
                            pairManager.mBluetoothDevice.getName(),
                            pairManager.mBluetoothDevice.getAddress(),
                            1,
                            5002, true);
                    WearableApi.DATA_API.connect(client, config);
                    Logger.debug(TAG, "Set config to connect to " + pairManager.mBluetoothDevice.getName());
                    if(count > 0) {
                        count--;
                    } else {
                        count = 2;
                        pairManager.pairTimeout(pairManager.mBluetoothDevice);
                    }
                    // After pairTimeout, stop has already quit this looper, so this delayed
                    // message is not delivered and checking ends.
                    sendEmptyMessageDelayed(MSG_CHECK_CONNECT, 5000);
                }
                super.handleMessage(msg);
            }
        }
    }
}
