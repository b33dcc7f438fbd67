/*
 * Pairs the phone with a watch's Bluetooth device, then polls until the wearable data layer
 * reports that same device as connected. onCreate saves the device and either starts polling at
 * once if it is already bonded, or calls setUp and then createBond. The bond-state receiver
 * retries bonding and turns BOND_BONDED or a final failure into messages for the main-thread
 * EventHandler, which routes them to onPair. onPaired starts CheckHandler, which checks and
 * re-requests the connection every 5 seconds on its own thread. Results reach the host activity
 * through StateCallback, and a message raised while paused is held until onResume.
 */
package com.torsazo.wear.companion.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import speech.sdk.BluetoothBondHelper;
import speech.sdk.ConfirmDialog;
import speech.sdk.Logger2;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.NotificationBroadcasts;
import speech.sdk.WearableApi;
import speech.sdk.WearableConfigApi;

/**
 * The host activity must implement StateCallback, because onAttach casts it without a check.
 */
public class ConnectDeviceFragment extends Fragment
        implements TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener,
        OnPairListener,
        NodeApi.PeerListener {
    private static final String TAG = "ConnectDeviceFragment";

    /**
     * Message codes for mHandler; onPair turns them into onPaired or StateCallback.pairFail.
     */
    private static final int MSG_PAIRED = 0;
    private static final int MSG_PAIR_FAILURE = 1;
    private static final IntentFilter BOND_ACTION_FILTER = new IntentFilter(
            BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    /**
     * Saved in onSaveInstanceState and read in onCreate's setUp callback, so a recreated fragment
     * does not start a second bond while one is already running.
     */
    private static final String EXTRA_BONDING_STARTED = "bonding_started";

    /**
     * mBondRetryCount is never reset, so this caps retries for the fragment's whole life: retries
     * run at counts 0, 1 and 2, and the fourth BOND_NONE reports failure.
     */
    private static final int MAX_BOND_RETRY_COUNT = 3;

    /**
     *  receiver used to listener pair event when
     *  device don't paired
     */
    private BroadcastReceiver mBondActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) return;
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.BOND_NONE);
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only events for the device being paired get past here.
            if (device == null || !TextUtils.equals(device.getAddress(), mPairDeviceAddress)) return;
            Logger2.d(TAG, "Receive the state : " + state + " bondingStarted " + mBondingStarted
                    + ", bondRetryCount = " + mBondRetryCount);
            switch (state) {
                case BluetoothDevice.BOND_NONE:
                    // BOND_NONE counts as a failed attempt only after BOND_BONDING has been seen;
                    // a BOND_NONE before bonding begins is ignored.
                    if (mBondingStarted) {
                        if (mBondRetryCount < MAX_BOND_RETRY_COUNT) {
                            // This runs on the check thread and can block there for up to
                            // 10 tries, 500 ms apart.
                            mCheckHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        boolean bondResult = createBond(device);
                                        if (!bondResult) {
                                            // Posted back to mHandler so that onPairFailure, and
                                            // the mPaused check inside send, run on the main
                                            // thread.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onPairFailure(device);
                                                }
                                            });
                                        }
                                    } catch (InterruptedException e) {
                                        Logger2.e(TAG, "onReceive InterruptedException", e);
                                    }
                                }
                            });
                            // Counted when the retry is queued, not when it finishes.
                            ++mBondRetryCount;
                        } else {
                            onPairFailure(device);
                        }
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    // Arms the BOND_NONE retry path and is saved across recreation.
                    mBondingStarted = true;
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Message msg = mHandler.obtainMessage(MSG_PAIRED);
                    msg.obj = device;
                    // Goes through send, so the result is held until onResume if the fragment is
                    // paused.
                    send(msg);
                    break;
            }
        }

        // Wraps the device in MSG_PAIR_FAILURE; onPair then reports it through
        // StateCallback.pairFail.
        private void onPairFailure(BluetoothDevice device) {
            Message msg = mHandler.obtainMessage(MSG_PAIR_FAILURE);
            msg.obj = device;
            send(msg);
        }
    };

    /**
     * Each message is one polling round on a dedicated HandlerThread, and each round schedules the
     * next. The fragment is held weakly so queued rounds do not keep it alive.
     */
    static class CheckHandler extends Handler {
        private static final int MAXIMUM_RETYR_TIME = 6;
        /**
         * Rounds left before the timeout dialog. Starting at 6, rounds 1 to 6 count down to zero
         * and round 7 shows the dialog.
         */
        int count = MAXIMUM_RETYR_TIME;
        WeakReference<ConnectDeviceFragment> mConnectToDeviceFragment;

        CheckHandler(Looper looper, ConnectDeviceFragment fragment) {
            super(looper);
            mConnectToDeviceFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final ConnectDeviceFragment fragment = mConnectToDeviceFragment.get();
            if (fragment == null) return;
            if (fragment.mDestroyed) {
                return;
            }

            // Both await calls below block this thread for up to 5 seconds each, which is why
            // rounds run off the main thread.
            TorsazoApiClient client = TorsazoClient.getInstance(fragment.getActivity());
            NodeApi.GetConnectedNodesResult connectedNodesResult =
                    WearableApi.CHANNEL_API.getConnectedNodes(client).await(5L,
                            TimeUnit.SECONDS);
            // Only the first connected node is checked, and it must be nearby.
            if (connectedNodesResult.getStatus().isSuccess()
                    && !connectedNodesResult.getNodes().isEmpty()
                    && connectedNodesResult.getNodes().get(0).isNearby()) {
                WearableConfigApi.GetConfigResult result
                        = WearableApi.DATA_API.getConfig(client).await(5L, TimeUnit.SECONDS);
                boolean pairSuccess = false;
                if (result.getStatus().isSuccess()) {
                    Logger2.d(TAG, "mms connect success.");
                    ConnectionConfiguration conf = result.getConnectionConfiguration();
                    // Success needs the data layer's configured address to match the bonded
                    // device. A config with a null address falls through to a new connect request.
                    if (conf.getAddress() != null && conf.getAddress().equals(
                            fragment.mBluetoothDevice.getAddress())) {
                        Logger2.d(TAG, "mms getAddress success.");
                        pairSuccess = true;
                        // A detached fragment still counts as success and stops polling, but
                        // nothing is reported.
                        if (fragment.getActivity() != null) {
                            TransmitionClient.getInstance().setIsConnected(true);
                            NotificationBroadcasts.sendConnectStatus(1, null);

                            if (fragment.mStateCallback != null) {
                                fragment.mStateCallback.pairSuccess();
                                Logger2.d(TAG, "pairSuccess");
                            }
                        }
                    }
                }
                // Returning here is the only way polling stops, apart from onDestroy; every other
                // path reschedules below.
                if (pairSuccess) {
                    return;
                }
            }

            // While paused, no new connect request is sent, but polling goes on.
            if (!fragment.mPaused) {
                ConnectionConfiguration phonePvdConnectConfig =
                        new ConnectionConfiguration(fragment.mBluetoothDevice.getName(),
                                fragment.mBluetoothDevice.getAddress(), 1, 5002, true);
                // Asks the data layer to connect to the bonded device, using the same
                // configuration as onPeerConnected.
                WearableApi.DATA_API.connect(client, phonePvdConnectConfig);
                Logger2.d(TAG, "Set config to connect to "
                        + fragment.mBluetoothDevice.getName());
            }
            if (count > 0) {
                --count;
            } else {
                // Resets to 2, so the dialog path is reached again after three more rounds.
                // showTimeoutDialog shows the dialog only once.
                count = MAXIMUM_RETYR_TIME / 3;
                final Activity activity = fragment.getActivity();
                if (activity != null) {
                    // Dialogs must be created on the UI thread, not on this polling thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.showTimeoutDialog();
                        }
                    });
                }
            }
            // Rounds are 5 seconds apart plus whatever time the awaits took.
            sendEmptyMessageDelayed(0, 5000);

            super.handleMessage(msg);
        }
    }

    private TorsazoApiClient mApiClient;
    private StateCallback mStateCallback;
    private int mBondRetryCount = 0;
    /**
     * Handler() binds to the looper of the thread that builds the fragment; EventHandler forwards
     * every message to onPair.
     */
    private Handler mHandler = new EventHandler(this);
    private boolean mBondingStarted = false;
    private BluetoothDevice mBluetoothDevice;
    private String mPairDeviceAddress;
    /**
     * Holds at most one message: a second result while paused replaces the first.
     */
    private Message mMessageOnResume = null;
    private boolean mPaused = false;
    /**
     * Set in onDestroy and read by CheckHandler at the start of each round, from its own thread.
     */
    private boolean mDestroyed = false;
    private ConfirmDialog mTimeoutDialog;
    /**
     * Once true, showTimeoutDialog shows no more dialogs for this fragment.
     */
    private boolean mHasShowTimeoutDialog;
    private CheckHandler mCheckHandler;

    /**
     * Each fragment instance starts its own polling thread, and onDestroy quits it.
     */
    public ConnectDeviceFragment() {
        HandlerThread checkHandlerThread =
                new HandlerThread(CheckHandler.class.getSimpleName());
        checkHandlerThread.start();
        mCheckHandler = new CheckHandler(checkHandlerThread.getLooper(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mStateCallback = (StateCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApiClient = new TorsazoApiClient.Builder(getActivity()).addApi(WearableApi.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        // onConnected then registers the peer listener once this client is connected.
        mApiClient.connect();

        String pairDeviceAddress = getArguments().getString("pair_device_address");
        BluetoothDevice device = getArguments().getParcelable("pair_device_data");
        // Registered before bonding starts so no bond-state change is missed; it is unregistered
        // in onDestroy.
        getActivity().registerReceiver(mBondActionReceiver, BOND_ACTION_FILTER);
        // Falls back to looking up the device by its saved address when no parcelable was passed.
        if (device == null) device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pairDeviceAddress);
        mPairDeviceAddress = device.getAddress();

        DevicePref devicePref = new DevicePref(getActivity());
        devicePref.saveDevice(device);
        if (!TextUtils.isEmpty(device.getName())) mStateCallback.setDeviceName(device.getName());
        // An already bonded device skips bonding and goes straight to polling.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            Logger2.d(TAG, "Bluetooth device state is bonded, call onPaired.");
            onPaired(device);
        } else {
            Logger2.d(TAG, "Will disable connection then createBond.");
            final BluetoothDevice deviceCreateBond = device;
            final Bundle bundle = savedInstanceState;
            // Bonding starts only once setUp's result arrives, whatever its status; a failed
            // status is just not logged.
            WearableApi.DATA_API.setUp(TorsazoClient.getInstance())
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status != null && status.isSuccess()) {
                                Logger2.d(TAG, "disableConnection success");
                            }

                            try {
                                // After recreation during bonding, the flag is restored and
                                // createBond is not called again; the receiver waits for the bond
                                // result.
                                mBondingStarted = bundle != null &&
                                        bundle.getBoolean(EXTRA_BONDING_STARTED);
                                Logger2.e(TAG, "Pairing with %s, bondingStarted = %b",
                                        deviceCreateBond.getAddress(), mBondingStarted);
                                if (!mBondingStarted) {
                                    // Runs on whichever thread delivers the result, and may sleep
                                    // there between tries.
                                    boolean bondResult = createBond(deviceCreateBond);
                                    if (!bondResult)
                                        mStateCallback.pairFail(deviceCreateBond);
                                }
                            } catch (Exception e) {
                                Logger2.e(TAG, "Recovery to connect to device fragment fails.", e);
                            }
                        }
                    });
        }
    }

    /**
     * Calls device.createBond up to 10 times, sleeping 500 ms after each false, and returns true
     * at the first success. Example: false, false, true gives true after about 1 second. A bond
     * already in progress is removed first so a new one can start.
     */
    @SuppressLint("NewApi")
    private boolean createBond(BluetoothDevice device) throws InterruptedException {
        boolean createBond;

        Logger2.d(TAG, "createBond, bondState = " + device.getBondState());

        int count = 10;
        createBond = false;
        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            BluetoothBondHelper.removeBond(device);
        }

        // Post-decrement allows exactly 10 tries, so the logged count runs from 9 down to 0.
        while (count-- > 0 && !createBond) {
            createBond = device.createBond();
            Logger2.e(TAG, "count = %d, createBond = %b", count, createBond);
            if (!createBond) {
                Thread.sleep(500);
            }
        }

        return createBond;
    }

    @Override
    public void onDestroy() {
        // Set first so that a round already queued on the polling thread returns at once.
        mDestroyed = true;
        mApiClient.disconnect();
        getActivity().unregisterReceiver(mBondActionReceiver);
        // Drops pending rounds before the looper quits, ending the polling thread.
        mCheckHandler.removeCallbacksAndMessages(null);
        mCheckHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_connecting_to_device,
                container, false);
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMessageOnResume != null) {
            // sendToTarget only queues the held message, so it is handled after onResume returns.
            mMessageOnResume.sendToTarget();
            mMessageOnResume = null;
        }
        mPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate skip a second createBond after recreation.
        outState.putBoolean(EXTRA_BONDING_STARTED, mBondingStarted);
    }

    /**
     * Shows a dialog at most once per fragment; its confirm button just dismisses it.
     */
    private void showTimeoutDialog() {
        if (mHasShowTimeoutDialog) return;
        if (mTimeoutDialog == null || !mTimeoutDialog.isShowing()) {
            mHasShowTimeoutDialog = true;
            mTimeoutDialog = new ConfirmDialog(getActivity());
            mTimeoutDialog.setTitleAndMessage(R.string.pair_time_out_title,
                    R.string.pair_time_out_content);
            mTimeoutDialog.setConfirmText(getString(R.string.pair_time_out_confirm));
            mTimeoutDialog.setConfirmDeleteListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    mTimeoutDialog.dismiss();
                }

                @Override
                public void onCancel() {
                }
            });
            mTimeoutDialog.show();
        }
    }

    @Override
    public void onPair(Message msg) {
        switch (msg.what) {
            case MSG_PAIRED:
                onPaired((BluetoothDevice) msg.obj);
                break;
            case MSG_PAIR_FAILURE:
                mStateCallback.pairFail((BluetoothDevice) msg.obj);
                break;
        }
    }

    /**
     * Keeps a strong reference to its listener, which is the fragment itself.
     */
    static final class EventHandler extends Handler {
        private OnPairListener mListener = null;

        public EventHandler (OnPairListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mListener != null) {
                mListener.onPair(msg);
            }
        }
    }

    /**
     * mBluetoothDevice is set only here; CheckHandler and onPeerConnected both depend on it. The
     * first poll runs 1 second later.
     */
    private void onPaired(BluetoothDevice device) {
        Logger2.d(TAG, "onPaired(). mms start connect");
        mBluetoothDevice = device;
        mCheckHandler.sendEmptyMessageDelayed(0, 1000);
        NotificationBroadcasts.sendConnectStatus(0, device.getName());
    }

    /**
     * While paused, the message is held for onResume instead of being handled now.
     */
    private void send(Message msg) {
        if (mPaused) {
            mMessageOnResume = msg;
        } else {
            msg.sendToTarget();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Peer events arrive only after the API client has connected.
        WearableApi.CHANNEL_API.addPeerListener(mApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Do nothing.
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Do nothing.
    }

    @Override
    public void onPeerConnected(Node2 node) {
        Logger2.d(TAG, "onPeerConnected()");
        // A nearby peer counts as success right away. Otherwise a connect request is sent, but
        // only once onPaired has set the device.
        if (node.isNearby()) {
            Logger2.d(TAG, "isNearby pairSuccess");
            mStateCallback.pairSuccess();
        } else if (mBluetoothDevice != null) {
            ConnectionConfiguration config =
                    new ConnectionConfiguration(mBluetoothDevice.getName(),
                            mBluetoothDevice.getAddress(), 1, 5002, true);
            WearableApi.DATA_API.connect(mApiClient, config);
            Logger2.d(TAG, "is not nearby, Set config to connect to " + mBluetoothDevice.getName());
        }
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
        // Do nothing.
    }
}
