/*
 * Scans for nearby Bluetooth devices while the fragment is started, shows the first six found as
 * animated circle buttons with name labels, and keeps a dialog list of every found device. onStart
 * registers mBtActionReceiver and starts discovery. Each ACTION_FOUND adds the device to
 * mDeviceAdapter, which feeds both the circles (by index 0 to 5) and the dialog list. Tapping a
 * circle or a list entry runs pairWith, which checks the version and then hands the device to the
 * host activity. The host must implement StateCallback. onStop cancels discovery, empties the
 * adapter and resets every circle so the next start re-animates from scratch.
 */
package com.torsazo.wear.companion.setup;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.AppChecker;
import speech.sdk.BluetoothBondHelper;

/**
 * This fragment is the single OnClickListener for the six circles and the cancel, more and setting
 * views; onClick dispatches by view id.
 */
public class ScanDeviceFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ScanDeviceFragment";
    /**
     * The filter is shared by all instances and is filled once, with three actions, by the static
     * block at the end of the class; onStart registers the receiver with it.
     */
    private static final IntentFilter BT_EVENT_FILTER = new IntentFilter();
    /**
     * Delay for the first circle only. The later circles use the literals 400, 600, 800, 1000 and
     * 1200, giving a 200 ms stagger between circles.
     */
    private static final long DELAY = 200;

    private BluetoothDialog mDialog;
    /**
     * Runs the delayed circle animations and the deferred pairing call. onStop removes all its
     * callbacks so no pending runnable touches views after the fragment stops.
     */
    private Handler mHandler = new Handler();
    /**
     * The one list of found devices; item i is drawn on circle i+1 and also appears in the dialog
     * list, so its order decides which device sits in which circle.
     */
    private BluetoothDeviceAdapter mDeviceAdapter;
    /**
     * Set once more than six devices are found, so the circles are refreshed after the sixth
     * circle's entrance animation instead of during it.
     */
    private boolean mNeedRepositionBt;
    /**
     * Set only by the runnable queued from the sixth circle's animation; after that,
     * repositionDevice runs at once whenever more than six devices are present.
     */
    private boolean mAllAnimationDone;
    private StateCallback mStateCallback;
    private Button mFirstBt;
    private Button mSecondBt;
    private Button mThirdBt;
    private Button mFourthBt;
    private Button mFifthBt;
    private Button mSixthBt;
    private TextView mFirstTv;
    private TextView mSecondTv;
    private TextView mThirdTv;
    private TextView mFourthTv;
    private TextView mFifthTv;
    private TextView mSixthTv;
    /**
     * One flag per circle, set when that circle's entrance animation is scheduled, so later found
     * events only refresh its icon and label instead of animating it again; stopDiscovery clears
     * them all.
     */
    private boolean mHasShownFirstBt;
    private boolean mHasShownSecondBt;
    private boolean mHasShownThirdBt;
    private boolean mHasShownFourthBt;
    private boolean mHasShownFifthBt;
    private boolean mHasShownSixthBt;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement StateCallback; the
        // callback is later used for pairing and for reporting a Bluetooth state change.
        mStateCallback = (StateCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_looking_for_device, container, false);
        mDeviceAdapter = new BluetoothDeviceAdapter(getActivity());
        mDialog = new BluetoothDialog(getActivity());
        // A choice made in the dialog goes through the same pairWith checks as a tap on a circle.
        mDialog.setCallback(
            new BluetoothDialog.Callback() {
                @Override
                public void onSelect(BluetoothDevice device) {
                    pairWith(device);
                }

                @Override
                public void onCancel() {
                    // no code.
                }
            });
        // Giving the dialog the same adapter makes its list show exactly the devices behind the
        // circles.
        mDialog.setAdapter(mDeviceAdapter);
        initUi(view);
        return view;
    }

    private void initUi(View parent) {
        mFirstBt = (Button) parent.findViewById(R.id.first_bt);
        mSecondBt = (Button) parent.findViewById(R.id.second_bt);
        mThirdBt = (Button) parent.findViewById(R.id.third_bt);
        mFourthBt = (Button) parent.findViewById(R.id.fourth_bt);
        mFifthBt = (Button) parent.findViewById(R.id.fifth_bt);
        mSixthBt = (Button) parent.findViewById(R.id.sixth_bt);
        mFirstTv = (TextView) parent.findViewById(R.id.first_tv);
        mSecondTv = (TextView) parent.findViewById(R.id.second_tv);
        mThirdTv = (TextView) parent.findViewById(R.id.third_tv);
        mFourthTv = (TextView) parent.findViewById(R.id.fourth_tv);
        mFifthTv = (TextView) parent.findViewById(R.id.fifth_tv);
        mSixthTv = (TextView) parent.findViewById(R.id.sixth_tv);

        mFirstBt.setOnClickListener(this);
        mSecondBt.setOnClickListener(this);
        mThirdBt.setOnClickListener(this);
        mFourthBt.setOnClickListener(this);
        mFifthBt.setOnClickListener(this);
        mSixthBt.setOnClickListener(this);

        parent.findViewById(R.id.cancel).setOnClickListener(this);
        parent.findViewById(R.id.more).setOnClickListener(this);
        // The setting view is made visible and given a click listener only after the first setup;
        // otherwise this code leaves it alone.
        if (!CompanionSetting.isFirstSetup(getActivity().getApplicationContext())) {
            View setting = parent.findViewById(R.id.setting);
            setting.setVisibility(View.VISIBLE);
            setting.setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before discovery starts so no ACTION_FOUND broadcast is
        // missed; it must be matched by the unregister call in onStop.
        getActivity().registerReceiver(mBtActionReceiver, BT_EVENT_FILTER);
        startDiscovery();
    }

    @Override
    public void onStop() {
        // Pending circle animations and pairing posts are dropped before stopDiscovery resets the
        // views, so none of them runs against a cleared adapter.
        mHandler.removeCallbacksAndMessages(null);
        stopDiscovery();
        getActivity().unregisterReceiver(mBtActionReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the fragment.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void startDiscovery() {
        mDeviceAdapter.clearCache();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A running scan is cancelled first so startDiscovery always begins a fresh scan.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    /**
     * The class extra is not used. The device and its RSSI go into the adapter, the circles are
     * refreshed on every found event, and the dialog list is refreshed only while the dialog is
     * showing.
     */
    private void onDeviceFound(final BluetoothDevice device,
        final BluetoothClass btClass, final short rssi) {
        mDeviceAdapter.add(device, null, null, rssi);
        showBluetoothCircles();
        if (mDialog.isShowing()) {
            showDeviceList();
        }
    }

    /**
     * Walks the six circles in order; for each index below the adapter count, the first time it
     * schedules an entrance animation and afterwards only rewrites the icon and name. Example: a
     * first event with count 1 schedules circle one at 200 ms; a later event with count 3 rewrites
     * circle one at once and schedules circles two and three at 400 and 600 ms after that call.
     * The delays count from each call, not from the first one.
     */
    private void showBluetoothCircles() {
        int count = mDeviceAdapter.getCount();
        if (count > 0) {
            if (!mHasShownFirstBt) {
                mHasShownFirstBt = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFirstBt.setVisibility(View.VISIBLE);
                        // The item is read when the runnable runs, not when it is queued, so the
                        // circle shows whatever device sits at index 0 at that moment.
                        mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
                        // The circle starts transparent at 10% scale and bounces up to full size
                        // over 600 ms, while its label fades in over 400 ms.
                        mFirstBt.setAlpha(0f);
                        mFirstBt.setScaleX(0.1f);
                        mFirstBt.setScaleY(0.1f);
                        mFirstBt.animate()
                            .alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(600).setInterpolator(new BounceInterpolator()).start();
                        mFirstTv.setVisibility(View.VISIBLE);
                        mFirstTv.setText(mDeviceAdapter.getItem(0).name);
                        mFirstTv.setAlpha(0f);
                        mFirstTv.animate()
                            .alpha(1f)
                            .setDuration(400).start();
                    }
                }, DELAY);
            } else {
                mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
                mFirstTv.setText(mDeviceAdapter.getItem(0).name);
            }
        }
        if (count > 1) {
            if (!mHasShownSecondBt) {
                mHasShownSecondBt = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSecondBt.setVisibility(View.VISIBLE);
                        mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
                        mSecondBt.setAlpha(0f);
                        mSecondBt.setScaleX(0.1f);
                        mSecondBt.setScaleY(0.1f);
                        mSecondBt.animate()
                            .alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(600).setInterpolator(new BounceInterpolator()).start();
                        mSecondTv.setVisibility(View.VISIBLE);
                        mSecondTv.setText(mDeviceAdapter.getItem(1).name);
                        mSecondTv.setAlpha(0f);
                        mSecondTv.animate()
                            .alpha(1f)
                            .setDuration(400).start();
                    }
                }, 400);
            } else {
                mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
                mSecondTv.setText(mDeviceAdapter.getItem(1).name);
            }
        }
        if (count > 2) {
            if (!mHasShownThirdBt) {
                mHasShownThirdBt = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mThirdBt.setVisibility(View.VISIBLE);
                        mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
                        mThirdBt.setAlpha(0f);
                        mThirdBt.setScaleX(0.1f);
                        mThirdBt.setScaleY(0.1f);
                        mThirdBt.animate()
                            .alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(600).setInterpolator(new BounceInterpolator()).start();
                        mThirdTv.setVisibility(View.VISIBLE);
                        mThirdTv.setText(mDeviceAdapter.getItem(2).name);
                        mThirdTv.setAlpha(0f);
                        mThirdTv.animate()
                            .alpha(1f)
                            .setDuration(400).start();
                    }
                }, 600);
            } else {
                mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
                mThirdTv.setText(mDeviceAdapter.getItem(2).name);
            }
        }
        if (count > 3) {
            if (!mHasShownFourthBt) {
                mHasShownFourthBt = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFourthBt.setVisibility(View.VISIBLE);
                        mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
                        mFourthBt.setAlpha(0f);
                        mFourthBt.setScaleX(0.1f);
                        mFourthBt.setScaleY(0.1f);
                        mFourthBt.animate()
                            .alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(600).setInterpolator(new BounceInterpolator()).start();
                        mFourthTv.setVisibility(View.VISIBLE);
                        mFourthTv.setText(mDeviceAdapter.getItem(3).name);
                        mFourthTv.setAlpha(0f);
                        mFourthTv.animate()
                            .alpha(1f)
                            .setDuration(400).start();
                    }
                }, 800);
            } else {
                mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
                mFourthTv.setText(mDeviceAdapter.getItem(3).name);
            }
        }
        if (count > 4) {
            if (!mHasShownFifthBt) {
                mHasShownFifthBt = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFifthBt.setVisibility(View.VISIBLE);
                        mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
                        mFifthBt.setAlpha(0f);
                        mFifthBt.setScaleX(0.1f);
                        mFifthBt.setScaleY(0.1f);
                        mFifthBt.animate()
                            .alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(600).setInterpolator(new BounceInterpolator()).start();
                        mFifthTv.setVisibility(View.VISIBLE);
                        mFifthTv.setText(mDeviceAdapter.getItem(4).name);
                        mFifthTv.setAlpha(0f);
                        mFifthTv.animate()
                            .alpha(1f)
                            .setDuration(400).start();
                    }
                }, 1000);
            } else {
                mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
                mFifthTv.setText(mDeviceAdapter.getItem(4).name);
            }
        }
        if (count > 5) {
            if (!mHasShownSixthBt) {
                mHasShownSixthBt = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSixthBt.setVisibility(View.VISIBLE);
                        mSixthBt.setBackgroundResource(mDeviceAdapter.getItem(5).getIconRes());
                        mSixthBt.setAlpha(0f);
                        mSixthBt.setScaleX(0.1f);
                        mSixthBt.setScaleY(0.1f);
                        mSixthBt.animate()
                            .alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(600).setInterpolator(new BounceInterpolator()).start();
                        mSixthTv.setVisibility(View.VISIBLE);
                        mSixthTv.setText(mDeviceAdapter.getItem(5).name);
                        mSixthTv.setAlpha(0f);
                        mSixthTv.animate()
                            .alpha(1f)
                            .setDuration(400).start();
                        // Only the sixth circle checks this. If more than six devices arrived
                        // before its animation ran, the refresh happens 400 ms later, once that
                        // animation is under way.
                        if (mNeedRepositionBt) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    repositionDevice();
                                    mNeedRepositionBt = false;
                                    // Marking all animations done lets the count > 6 branch below
                                    // refresh the circles at once on later events.
                                    mAllAnimationDone = true;
                                }
                            }, 400);
                        }
                    }
                }, 1200);
            } else {
                mSixthBt.setBackgroundResource(mDeviceAdapter.getItem(5).getIconRes());
                mSixthTv.setText(mDeviceAdapter.getItem(5).name);
            }
        }

        // Example: a seventh device found while the sixth circle is still queued sets the flag
        // only. The runnable at 1200 ms sees it and repositions at 1600 ms. Once mAllAnimationDone
        // is true, each later event repositions directly.
        if (count > 6) {
            mNeedRepositionBt = true;
            if (mAllAnimationDone) {
                repositionDevice();
                mNeedRepositionBt = false;
            }
        }
    }

    /**
     * Rewrites all six circles from adapter items 0 to 5 without animation. It needs at least six
     * items, which holds on both paths that call it.
     */
    private void repositionDevice() {
        mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
        mFirstTv.setText(mDeviceAdapter.getItem(0).name);
        mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
        mSecondTv.setText(mDeviceAdapter.getItem(1).name);
        mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
        mThirdTv.setText(mDeviceAdapter.getItem(2).name);
        mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
        mFourthTv.setText(mDeviceAdapter.getItem(3).name);
        mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
        mFifthTv.setText(mDeviceAdapter.getItem(4).name);
        mSixthBt.setBackgroundResource(mDeviceAdapter.getItem(5).getIconRes());
        mSixthTv.setText(mDeviceAdapter.getItem(5).name);
    }

    private void showDeviceList() {
        // Tells the dialog's ListView to redraw from the adapter's current contents.
        mDeviceAdapter.notifyDataSetChanged();
    }

    private void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Besides stopping the scan, the adapter is emptied and every circle flag and view is
        // reset, so a later onStart rebuilds the circles from nothing.
        adapter.cancelDiscovery();
        mDeviceAdapter.clear();
        mHasShownFirstBt = false;
        mHasShownSecondBt = false;
        mHasShownThirdBt = false;
        mHasShownFourthBt = false;
        mHasShownFifthBt = false;
        mHasShownSixthBt = false;
        mNeedRepositionBt = false;
        mAllAnimationDone = false;
        // INVISIBLE rather than GONE keeps each circle's place in the layout for when it
        // reappears.
        mFirstBt.setVisibility(View.INVISIBLE);
        mSecondBt.setVisibility(View.INVISIBLE);
        mThirdBt.setVisibility(View.INVISIBLE);
        mFourthBt.setVisibility(View.INVISIBLE);
        mFifthBt.setVisibility(View.INVISIBLE);
        mSixthBt.setVisibility(View.INVISIBLE);
        mFirstTv.setVisibility(View.INVISIBLE);
        mSecondTv.setVisibility(View.INVISIBLE);
        mThirdTv.setVisibility(View.INVISIBLE);
        mFourthTv.setVisibility(View.INVISIBLE);
        mFifthTv.setVisibility(View.INVISIBLE);
        mSixthTv.setVisibility(View.INVISIBLE);
    }

    /**
     * A null device is ignored. A version mismatch shows a toast and stops. An already bonded
     * device is first passed to BluetoothBondHelper.prepareDevice. The hand-off to the host is
     * posted, so it runs on a later pass of the message loop, after the dialog's cancel has
     * returned.
     */
    private void pairWith(final BluetoothDevice device) {
        if (device == null) {
            return;
        }
        if (!isVersionMatched(device.getName())) {
            Toast.makeText(getActivity(), R.string.tips_hand_pair_mismatch, Toast.LENGTH_SHORT)
                .show();
            return;
        }
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            BluetoothBondHelper.prepareDevice(device);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStateCallback.pairDevice(device);
            }
        });
    }

    /**
     * True when both checks agree: the app is installed and the name is a watch name, or neither
     * holds. Example: app installed but a name that fails isWatchName gives false, and pairWith
     * shows the mismatch toast.
     */
    private boolean isVersionMatched(String deviceName) {
        boolean isAppInstalled = AppChecker.isAppInstalled(getActivity());
        boolean isWatchName = AppChecker.isWatchName(deviceName);

        return (isAppInstalled && isWatchName) || (!isAppInstalled && !isWatchName);
    }
    /**
     * Handles the three actions in BT_EVENT_FILTER. Found devices feed onDeviceFound, a finished
     * scan is restarted, and a state change is reported to the host.
     */
    private final BroadcastReceiver mBtActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // get device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // get device class
                BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                // get rssi
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
                    BluetoothDeviceAdapter.UNKNOWN_RSSI);
                onDeviceFound(device, btClass, rssi);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restarting only while the fragment is visible keeps scanning continuous on
                // screen without scanning in the background.
                if (isVisible()) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }
                    adapter.startDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Any ACTION_STATE_CHANGED is reported as btDisable whatever the new state is,
                // since the state extra is not read, and the open dialog is closed.
                mStateCallback.btDisable();
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            getActivity().finish();
        } else if (id == R.id.more) {
            // The dialog shows the full device list, including devices beyond the six circles.
            mDialog.show();
        } else if (id == R.id.first_bt) {
            // Each circle maps to the adapter index it displays, from 0 to 5.
            pairWithDevice(0);
        } else if (id == R.id.second_bt) {
            pairWithDevice(1);
        } else if (id == R.id.third_bt) {
            pairWithDevice(2);
        } else if (id == R.id.fourth_bt) {
            pairWithDevice(3);
        } else if (id == R.id.fifth_bt) {
            pairWithDevice(4);
        } else if (id == R.id.sixth_bt) {
            pairWithDevice(5);
        } else if (id == R.id.setting) {
            try {
                // The notification listener settings screen is opened by its action string. If no
                // activity handles it, the exception is swallowed and the tap does nothing.
                final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            } catch (ActivityNotFoundException occurred) {
                // none
            }
        } else if (id == R.id.later) {
            // The started flag is saved before leaving, so it is set by the time the main page
            // opens.
            CompanionSetting.setStartedFlag(getActivity().getApplicationContext());
            jumpToMainPage();
        }
    }

    private void pairWithDevice(int index) {
        // Tapping a circle whose index the adapter does not yet hold does nothing.
        if (mDeviceAdapter.getCount() > index) {
            pairWith(mDeviceAdapter.getItem(index).device);
        }
    }

    private void jumpToMainPage() {
        Intent intent = new Intent(getActivity(), TicwearWatchMainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the main activity in a fresh task and removes
        // the activities before it; finish then also ends the host.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Full-screen list dialog without a title. It forwards a chosen device or a cancel to its
     * Callback, and it checks mCallback for null before each call.
     */
    static class BluetoothDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {
        public interface Callback {
            void onSelect(BluetoothDevice device);
            void onCancel();
        }

        Callback mCallback;

        ListView mListView;

        public BluetoothDialog(Context context) {
            // DialogWhenLarge shows as a dialog on large screens and full screen otherwise.
            super(context, android.R.style.Theme_Holo_Light_DialogWhenLarge);
            init();
        }

        private void init() {
            // The no-title feature must be requested before setContentView, because Android
            // rejects window features requested after content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_bluetooth_device_list);
            mListView = (ListView) findViewById(R.id.list);
            mListView.setOnItemClickListener(this);
            findViewById(R.id.cancel).setOnClickListener(this);
        }

        public void setCallback(Callback cb) {
            mCallback = cb;
        }

        public void setAdapter(BluetoothDeviceAdapter adapter) {
            mListView.setAdapter(adapter);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
                // The callback is told before the dialog closes itself with cancel().
                cancel();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is read back from the ListView, so it is whichever one setAdapter
            // installed.
            BluetoothDeviceAdapter adapter = (BluetoothDeviceAdapter) mListView.getAdapter();
            BluetoothDeviceAdapter.BtDevice btDevice =
                adapter.getItem(position);
            BluetoothDevice device = btDevice.device;
            // An entry without a device keeps the dialog open and shows a toast prompting another
            // choice instead of calling the callback.
            if (device != null) {
                if (mCallback != null) {
                    mCallback.onSelect(device);
                }
                cancel();
            } else {
                Toast.makeText(getContext(), R.string.choose_pair_device, Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    static {
        // Runs once when the class loads, so the shared filter holds all three actions before any
        // onStart registers the receiver.
        BT_EVENT_FILTER.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BT_EVENT_FILTER.addAction(BluetoothDevice.ACTION_FOUND);
        BT_EVENT_FILTER.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
