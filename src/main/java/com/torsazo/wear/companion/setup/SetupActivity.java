/*
 * Drives the watch pairing flow. It picks the first step screen from the Bluetooth state and the
 * launch extras, then swaps step fragments as StateCallback events arrive. Each swap builds a
 * fresh fragment from a key-to-class map and hands it the pairing flags and, when given, a
 * Bluetooth device. When pairing succeeds it settles a device name from the launch extras, a
 * fragment callback or polling of the stored setting, then sets a result or opens the guide or
 * main screen; after that, mDone makes later step events be dropped. For one watch model it first
 * waits for watch info sent back over the message API.
 */
package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.torsazo.companion.GuideActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.common.base.TicwatchModels;
import com.torsazo.wear.info.WearInfo;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.BaseActivity;
import speech.sdk.JsonParser;
import speech.sdk.Logger2;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.ServerConfig;
import speech.sdk.TransferLogger;
import speech.sdk.WearableApi;

public class SetupActivity extends BaseActivity implements StateCallback,
        MessageApi.MessageListener,
        NodeApi.PeerListener {
    private static final String TAG = "SetupActivity";
    /**
     * Intent extra keys read in onCreate. PAIR_NEW_DEVICE and PAIR_DEVICE_ADDRESS are also copied
     * into every fragment's arguments, while PAIR_DEVICE_DATA is used only there, to carry a
     * BluetoothDevice.
     */
    public static final String PAIR_NEW_DEVICE = "pair_new_device";
    public static final String PAIR_DEVICE_ADDRESS = "pair_device_address";
    public static final String PAIR_DEVICE_NAME = "pair_device_name";
    public static final String PAIR_DEVICE_DATA = "pair_device_data";

    /**
     * Keys into mFragments; each one names a single step screen.
     */
    private static final String KEY_SCAN_DEVICE = "scan_device";
    private static final String KEY_CONNECT_DEVICE = "connect_device";
    private static final String KEY_PAIR_FAIL = "pair_fail";
    private static final String KEY_TURN_ON_BT = "turn_on_bt";
    private static final String KEY_NO_BT = "no_bt";

    /**
     * Filled in onCreate before any switch. Maps each step key to the fragment class that
     * switchFragmentByKey instantiates.
     */
    private Map<String, Class<? extends Fragment>> mFragments;

    private boolean mPairNewDevice;
    private String mPairDeviceAddress;
    /**
     * Once this is non-empty, setDeviceName no longer replaces it.
     */
    private String mPairDeviceName;

    /**
     * Set when pairing ends, either by the restore-mode finish in pairSuccess or by jump. After
     * that, the Bluetooth and pairing callbacks return early, so no step screen replaces the
     * outcome.
     */
    private boolean mDone = false;
    /**
     * True when the launching intent carried a device name. It is fixed after onCreate, even if
     * mPairDeviceName is filled in later.
     */
    private boolean mScanQrMode;
    /**
     * Checked by the main-thread post of the name-polling thread, so a late poll result does not
     * navigate from a destroyed activity.
     */
    private boolean mDestroyed = false;

    /**
     * Null until a sync_wear_info message parses. processTicwatchOne cannot decide without it.
     */
    private WearInfo mWearInfo;
    private Handler mHandler = new Handler();
    /**
     * Runs on the main thread through mHandler. While no info has arrived and the link is
     * connected, it sends a request to the watch and reschedules itself 5000 ms later, so requests
     * repeat every five seconds. It stops rescheduling as soon as either condition fails.
     */
    private Runnable mSyncWearInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWearInfo == null
                    && TransmitionClient.getInstance().isConnected()) {
                TransmitionClient.getInstance().sendMessage(
                        "/companion/sync_wear_info", "");
                requestSyncWearInfo();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        hideToolBar();

        mFragments = new HashMap<>();
        mFragments.put(KEY_SCAN_DEVICE, ScanDeviceFragment.class);
        mFragments.put(KEY_CONNECT_DEVICE, ConnectDeviceFragment.class);
        mFragments.put(KEY_PAIR_FAIL, PairingFailedFragment.class);
        mFragments.put(KEY_TURN_ON_BT, TurnOnBluetoothFragment.class);
        mFragments.put(KEY_NO_BT, NoBluetoothFragment.class);

        mPairNewDevice = getIntent().getBooleanExtra(PAIR_NEW_DEVICE, false);
        mPairDeviceAddress = getIntent().getStringExtra(PAIR_DEVICE_ADDRESS);
        mPairDeviceName = getIntent().getStringExtra(PAIR_DEVICE_NAME);
        // For example, launched with a name extra, this is true; launched without one, or with an
        // empty name, it is false.
        mScanQrMode = !TextUtils.isEmpty(mPairDeviceName);
        // Both listeners are removed in onDestroy.
        WearableApi.MESSAGE_API.addListener(TorsazoClient.getInstance(), this);
        WearableApi.CHANNEL_API.addPeerListener(TorsazoClient.getInstance(), this);

        // Without an adapter, or with Bluetooth off, only the matching info screen is shown. The
        // message and peer listeners are registered before this, so they are ready once Bluetooth
        // is turned on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            switchFragmentByKey(KEY_NO_BT);
            return;
        }
        if (!adapter.isEnabled()) {
            switchFragmentByKey(KEY_TURN_ON_BT);
            return;
        }
        if (mPairNewDevice) {
            switchFragmentByKey(KEY_SCAN_DEVICE);
        } else {
            switchFragmentByKey(KEY_CONNECT_DEVICE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        WearableApi.MESSAGE_API.removeListener(TorsazoClient.getInstance(), this);
        WearableApi.CHANNEL_API.removePeerListener(TorsazoClient.getInstance(), this);
        // Removing the pending runnable ends the five-second request loop once the activity is
        // gone.
        mHandler.removeCallbacks(mSyncWearInfoRunnable);
    }

    private void switchFragmentByKey(String key) {
        switchFragmentByKey(key, null);
    }

    /**
     * Creates a new instance through the no-arg constructor on every call, so going back to a step
     * never reuses an earlier fragment. Reflection failures are rethrown unchecked. The arguments
     * always carry mPairNewDevice and mPairDeviceAddress, which may be null, plus the device under
     * PAIR_DEVICE_DATA when one is given.
     */
    private void switchFragmentByKey(String key, Parcelable parcelable) {
        Class<? extends Fragment> clazz = mFragments.get(key);
        Fragment fragment = null;
        try {
            fragment = clazz.newInstance();
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        if (fragment == null) {
            return;
        }

        // Place argument to fragment.
        Bundle arguments = new Bundle();
        arguments.putBoolean(PAIR_NEW_DEVICE, mPairNewDevice);
        arguments.putString(PAIR_DEVICE_ADDRESS, mPairDeviceAddress);
        if (parcelable != null) {
            arguments.putParcelable(PAIR_DEVICE_DATA, parcelable);
        }

        fragment.setArguments(arguments);

        switchFragment(fragment);
    }

    private void switchFragment(Fragment fragment) {
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // Steps after the first go on the back stack, so Back returns to the previous step.
        // commitAllowingStateLoss lets a switch come from callbacks that arrive after the state
        // has been saved.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void btEnable() {
        if (mDone) {
            TransferLogger
                    .log(TAG, "Drop the event: btEnable. Since the pair event is done.");
            return;
        }
        // Returns to the same first step that onCreate picks when Bluetooth is already on.
        if (mPairNewDevice) {
            switchFragmentByKey(KEY_SCAN_DEVICE);
        } else {
            switchFragmentByKey(KEY_CONNECT_DEVICE);
        }
    }

    @Override
    public void btDisable() {
        if (mDone) {
            TransferLogger
                    .log(TAG, "Drop the event: btDisable. Since the pair event is done.");
            return;
        }
        switchFragmentByKey(KEY_TURN_ON_BT);
    }

    @Override
    public void pairDevice(BluetoothDevice bluetoothDevice) {
        if (mDone) {
            TransferLogger
                    .log(TAG, "Drop the event: pairDevice. Since the pair event is done.");
            return;
        }
        // The chosen device travels to the connect step as PAIR_DEVICE_DATA.
        switchFragmentByKey(KEY_CONNECT_DEVICE, bluetoothDevice);
    }

    @Override
    public void setDeviceName(String deviceName) {
        // qr模式下不覆盖掉从二维码解析到的设备名。
        if (!TextUtils.isEmpty(mPairDeviceName)) {
            return;
        }
        // A name reported while the field is still empty, as in the scan flow, is stored here and
        // later used by pairSuccess.
        mPairDeviceName = deviceName;
    }

    @Override
    public void pairFail(BluetoothDevice bluetoothDevice) {
        if (mDone) {
            TransferLogger
                    .log(TAG, "Drop the event: pairFail. Since the pair event is done.");
            return;
        }
        // The failed device is handed to the failure screen in the same way.
        switchFragmentByKey(KEY_PAIR_FAIL, bluetoothDevice);
    }

    @Override
    public void pairSuccess() {
        Logger2.log(TAG, "pairSuccess() pairNewDevice = " + mPairNewDevice
                + ", mScanQrMode = " + mScanQrMode);
        if (mDone) {
            TransferLogger
                    .log(TAG, "Drop the event: pairSuccess. Since the pair event is done.");
            return;
        }
        // Reconnecting a known watch (not a new pairing and no QR name) just closes the activity,
        // without setting a result.
        if (!mPairNewDevice && !mScanQrMode) {
            Logger2.log(TAG, "restore connect mode, so finish.");
            mDone = true;
            finish();
        } else if (!TextUtils.isEmpty(mPairDeviceName)) {
            // 有名字则永久覆盖，否则很可能取到空值
            CompanionSetting.setDeviceName(mPairDeviceName);
            jump(mPairDeviceName);
        } else {
            // On a worker thread, polls the stored name every 150 ms until time reaches 1500 ms: a
            // first read, then reads at 150, 300, … 1500. The result is then posted to the main
            // thread. If the name is still empty, jump gets an empty name and takes the guide or
            // main-screen branch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String deviceName = CompanionSetting.getDeviceName();
                    long time = 0;
                    while (TextUtils.isEmpty(deviceName) && time < 1500) {
                        try {
                            Thread.sleep(150);
                            time += 150;
                        } catch (InterruptedException e) {
                        }
                        deviceName = CompanionSetting.getDeviceName();
                    }
                    // Copied into a final local so the posted runnable can read it.
                    final String polledName = deviceName;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDestroyed) {
                                return;
                            }
                            mPairDeviceName = polledName;
                            jump(mPairDeviceName);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Strips a trailing space plus four-character suffix before the model check. For example,
     * "watch 007D" has length 10, so firstWord is 5 and charAt(5) is a space, and "watch" is
     * checked. Names of five characters or fewer, or names without a space at that position, are
     * checked unchanged.
     */
    private static boolean isTicwatch1(@NonNull String deviceName) {
        int deviceNameLen = deviceName.length();
        // ticwatch name suffix e.g. "ticwatch 007D"
        // get first n-5 char
        int firstWord = deviceNameLen - 5;
        if (firstWord > 0 && deviceName.charAt(firstWord) == ' ') {
            deviceName = deviceName.substring(0, firstWord);
        }
        return TicwatchModels.isTicwatch1(deviceName);
    }

    /**
     * Sets mDone before routing, so processTicwatchOne sees it and later step events are dropped.
     * A non-empty name either goes to the model check or returns result 100. An empty name opens
     * the guide on a first setup, otherwise the main screen.
     */
    private void jump(String deviceName) {
        Logger2.log(TAG, "jump with deviceName:" + deviceName);
        mDone = true;
        if (!TextUtils.isEmpty(deviceName)) {
            if (isTicwatch1(deviceName)) {
                processTicwatchOne();
            } else {
                // 已配对，结果交给调用者处理
                setResult(100);
                finish();
            }
        } else {
            if (CompanionSetting.isFirstSetup(getBaseContext())) {
                Intent intent = new Intent(SetupActivity.this,
                        GuideActivity.class);
                // NEW_TASK with CLEAR_TASK makes the guide the root of a fresh task, removing this
                // activity's stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(SetupActivity.this,
                        TicwearWatchMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    private void processTicwatchOne() {
        Logger2.logFormat(TAG, "processTicwatchOne: name = %s, mDone = %s, wearInfo = %s",
                mPairDeviceName, mDone, String.valueOf(mWearInfo));
        // Acts only after jump has set mDone. If info arrives earlier, the call from
        // onMessageReceived does nothing, and jump's later call finds mWearInfo already set. The
        // watch's wearVersionNumber is compared with ServerConfig.requestTimeoutMs: at or above it
        // gives result 100, below it takes the same guide or main-screen routing as an empty name.
        if (isTicwatch1(mPairDeviceName) && mDone && mWearInfo != null) {
            if (mWearInfo.wearVersionNumber >= ServerConfig.requestTimeoutMs) {
                // 已配对，结果交给调用者处理
                setResult(100);
                finish();
            } else {
                if (CompanionSetting.isFirstSetup(getBaseContext())) {
                    Intent intent = new Intent(SetupActivity.this,
                            GuideActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SetupActivity.this,
                            TicwearWatchMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        } else if (mWearInfo == null) {
            // Without info, this only schedules the request loop; the decision is made again when
            // the message arrives.
            requestSyncWearInfo();
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if ("/companion/sync_wear_info".equals(messageEvent.getPath())) {
            // Decodes the payload bytes with the platform default charset. A payload that parses
            // to null leaves mWearInfo null and triggers nothing.
            mWearInfo = JsonParser.fromJson(
                    new String(messageEvent.getData()), WearInfo.class);
            if (mWearInfo != null) {
                processTicwatchOne();
                Logger2.logFormat(TAG, "sync wear info: %s",
                        String.valueOf(mWearInfo));
            }
        }
    }

    private void requestSyncWearInfo() {
        Logger2.log(TAG, "requestSyncWearInfo");
        // The first request is sent only after 5000 ms, by mSyncWearInfoRunnable, which then keeps
        // rescheduling itself.
        mHandler.postDelayed(mSyncWearInfoRunnable, 5000);
    }

    /**
     * Losing the watch connection ends setup at any step, without a result.
     */
    @Override
    public void onPeerDisconnected(Node2 node) {
        Logger2.log(TAG, "onPeerDisconnected");
        finish();
    }

    @Override
    public void onPeerConnected(Node2 node) {
    }
}
