/*
 * Shows an advanced settings screen with copyable device ids, a switch for ADB debugging over
 * Bluetooth, a developer mode switch, and entries for battery stats, picture browsing and AW mode.
 * Settings come from the "settings" preferences, and a listener refreshes the watch id label
 * whenever its key changes. When AW is supported, each resume starts a background check of AW
 * mode. While that check runs, a tap on the AW entry shows a progress dialog and disables the
 * entry. When the check finishes and the entry is still disabled, it opens the AW page itself.
 */
package com.torsazo.companion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.battery.BatteryUsageActivity;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.ToggleButton;
import com.torsazo.watch.TransmitionClient;

import java.lang.ref.WeakReference;

import speech.sdk.AdbOverBleManager;
import speech.sdk.AppChecker;
import speech.sdk.BaseActivity;
import speech.sdk.ClipboardUtils;
import speech.sdk.ConfirmDialog;
import speech.sdk.DeviceIdUtil;
import speech.sdk.OldTracker;

public class AdvanceSettingActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener {
    private SharedPreferences mPreference;

    private AdbOverBleManager mAdbOverBluetoothController;
    private ToggleButton mDebugByBluetoothSwitch;
    private TextView mBluetoothStatus;
    private TextView mWearDeviceIdTv;
    private TextView mPhoneDeviceIdTv;
    /**
     * Result of the last background AW check. It stays false until a check finishes, and it is
     * passed to the AW page as the "isaw" extra.
     */
    private boolean mAwMode;
    /**
     * True from a check's onPreExecute until its onPostExecute. It decides whether a tap on the AW
     * entry opens the page at once or waits for the result.
     */
    private boolean mIsCheckingAwMode;
    /**
     * Progress dialog shown only while a tap waits on a running check; a new one is created each
     * time it is shown.
     */
    private ProgressDialog mDialog;
    private View mAwModeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        mPreference = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Paired with the unregister call in onDestroy, so the listener is removed before the
        // activity goes away.
        mPreference.registerOnSharedPreferenceChangeListener(this);
        initUi();
    }

    private void initUi() {
        setTitle(R.string.more_setting);

        mDebugByBluetoothSwitch = (ToggleButton) findViewById(R.id.bluetooth_switch);
        ToggleButton developerModeSwitch = (ToggleButton) findViewById(R.id.developer_mode_switch);
        mWearDeviceIdTv = (TextView) findViewById(R.id.tv_device_id_text);
        mPhoneDeviceIdTv = (TextView) findViewById(R.id.tv_phone_device_id_text);

        mBluetoothStatus = (TextView) findViewById(R.id.bluetooth_debug_status);
        mAwModeView = findViewById(R.id.aw_mode);

        findViewById(R.id.battery_stat).setOnClickListener(this);
        findViewById(R.id.image_browse).setOnClickListener(this);
        findViewById(R.id.aw_mode).setOnClickListener(this);

        findViewById(R.id.device_id_viewer).setOnLongClickListener(mLongClickListener);
        findViewById(R.id.phone_device_id_container).setOnLongClickListener(mLongClickListener);
        setWearDeviceId();
        setPhoneDeviceId();

        // Without AW support, the entry's label is replaced by the aw_mode string.
        if (!AppChecker.isAwSupported(this)) {
            TextView awText = (TextView)mAwModeView.findViewById(R.id.aw_text_name);
            awText.setText(R.string.aw_mode);
        }

        // The manager comes from getInstance, so it may outlive this screen. For that reason the
        // listener holds the activity only weakly, and release in onDestroy pairs with this init.
        mAdbOverBluetoothController = AdbOverBleManager.getInstance(getApplicationContext())
                .init(new BluetoothListener(this));
        mDebugByBluetoothSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // The user's toggle drives the manager. The manager's own state changes come back
                // through BluetoothListener, which moves the switch and status text the other way.
                mAdbOverBluetoothController.setEnabled(on);
                mBluetoothStatus.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        });

        // The switch always starts on, whatever value is saved. Each toggle saves the new
        // developer mode value and then closes the screen, except in the case checked below.
        developerModeSwitch.setToggleOn();
        developerModeSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                CompanionSetting.setDevelopMode(AdvanceSettingActivity.this, on);
                // Turning developer mode off asks first instead of closing when the last check
                // found AW mode on, AW is supported and a watch is connected. The value is already
                // saved as off at this point, so cancelling keeps the screen open with developer
                // mode off.
                if (!on && mAwMode && AppChecker.isAwSupported(getApplicationContext())
                        && AppChecker.isWatchConnected()) {
                    showAWCloseDialog();
                    return;
                }
                finish();
            }
        });
    }

    /**
     * On submit, the dialog closes AW mode through AwWarningActivity and then closes this screen;
     * on cancel, it only dismisses itself.
     */
    private void showAWCloseDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.aw_disable_message));
        dialog.setButtonText(getResources().getString(R.string.aw_disable_cancel),
                getResources().getString(R.string.aw_disable_ok));

        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                AwWarningActivity.closeAWMode(AdvanceSettingActivity.this);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks on every resume, so returning from the AW page picks up a changed state.
        updateAwStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battery_stat:
                jumpToBatteryStatActivity();
                break;

            case R.id.image_browse:
                jumpToPhotoViewerActivity();
                break;
            case R.id.aw_mode:
                // With no watch connected, only a toast appears, whether or not a check is
                // running.
                if (!AppChecker.isWatchConnected()) {
                    Toast.makeText(this, R.string.aw_disconnect, Toast.LENGTH_SHORT).show();
                    return;
                }
                // After the check ends, the page opens at once with its result. Without AW support
                // no check runs, so the flag stays false and the page opens with isaw false.
                if (!mIsCheckingAwMode) {
                    openAwPage();
                    OldTracker.getInstance().trackClick("enter_aw_page");
                } else {
                    // The disabled entry is the marker CheckAwStatusTask reads to open the page
                    // once the result arrives.
                    showCheckAwProgress(getString(R.string.aw_checking_message));
                    mAwModeView.setEnabled(false);
                }
                break;
        }
    }

    private void setWearDeviceId() {
        if (mWearDeviceIdTv != null) {
            mWearDeviceIdTv.setText(CompanionSetting.getWearDeviceId(this));
        }
    }

    private void setPhoneDeviceId() {
        if (mPhoneDeviceIdTv != null) {
            mPhoneDeviceIdTv.setText(DeviceIdUtil.getDeviceId(this));
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the watch id is refreshed live; the phone id is read once in initUi.
        if (key.equals("wear_device_id")) {
            setWearDeviceId();
        }
    }

    private void jumpToBatteryStatActivity() {
        Intent intent = new Intent(this, BatteryUsageActivity.class);
        startActivity(intent);
    }

    private void jumpToPhotoViewerActivity() {
        // Sends a message on the start_wear_psplay path with an empty payload before opening
        // AddPictureActivity on the phone.
        TransmitionClient.getInstance().sendMessage("/companion/start_wear_psplay", "");
        Intent intent = new Intent(this, AddPictureActivity.class);
        startActivity(intent);
    }

    /**
     * Copies the text currently shown for the pressed row, so the clipboard matches what the user
     * sees. The toast appears only when copyText reports success, and the press is consumed in
     * every case, including unknown views.
     */
    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.device_id_viewer:
                    final String wearDeviceId = mWearDeviceIdTv.getText().toString();
                    if (ClipboardUtils.copyText(AdvanceSettingActivity.this, wearDeviceId)) {
                        Toast.makeText(AdvanceSettingActivity.this, R.string.tip_saved_to_clipboard,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.phone_device_id_container:
                    final String phoneDeviceId = mPhoneDeviceIdTv.getText().toString();
                    if (ClipboardUtils.copyText(AdvanceSettingActivity.this, phoneDeviceId)) {
                        Toast.makeText(AdvanceSettingActivity.this, R.string.tip_saved_to_clipboard,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }

            return true;
        }
    };

    @Override
    public void onDestroy() {
        // Releases the manager that init set up and drops the preference listener, both before the
        // base teardown.
        mAdbOverBluetoothController.release();
        mPreference.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void updateAwStatus() {
        if (AppChecker.isAwSupported(this)) {
            // Each call starts a new task; the activity passed in is ignored by doInBackground.
            new CheckAwStatusTask().execute(this);
        }
    }

    private void openAwPage() {
        Intent intent = new Intent();
        // Carries the latest check result, which is false before any check has ended.
        intent.putExtra("isaw", mAwMode);

        intent.setClass(this, AwWarningActivity.class);
        startActivity(intent);
    }

    private void showCheckAwProgress(String content) {
        // An empty message shows nothing and leaves mDialog unchanged.
        if (!TextUtils.isEmpty(content)) {
            mDialog = new ProgressDialog(this);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(content);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    private void dismissCheckAwProgress() {
        // Does nothing when no dialog exists or it is already hidden, so the task can call this
        // whether or not a tap was waiting.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Static, with a weak reference, so the manager's callbacks do not hold the activity; each
     * callback returns early once the activity is gone.
     */
    static class BluetoothListener implements AdbOverBleManager.StateListener {
        WeakReference<AdvanceSettingActivity> mReference;

        public BluetoothListener(AdvanceSettingActivity context) {
            mReference = new WeakReference<>(context);
        }

        @Override
        public void onCheckChanged(boolean checked) {
            AdvanceSettingActivity context = mReference.get();
            if (context == null) {return;}
            // Mirrors the manager's state into the status text visibility and the switch position.
            context.mBluetoothStatus.setVisibility(checked ? View.VISIBLE : View.GONE);

            if (checked) {
                context.mDebugByBluetoothSwitch.toggleOn();
            } else {
                context.mDebugByBluetoothSwitch.toggleOff();
            }
        }

        @Override
        public void onSummaryChanged(String description) {
            AdvanceSettingActivity context = mReference.get();
            if (context == null) {return;}
            context.mBluetoothStatus.setText(description);
        }
    }

    /**
     * Being an inner class, the task touches the activity's fields in onPreExecute and
     * onPostExecute, which AsyncTask runs on the main thread; only doInBackground runs off it.
     */
    class CheckAwStatusTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... params) {
            return PackageUpdateService.isCompatModeEnabled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsCheckingAwMode = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled check only hides the dialog, leaving the flag and the AW entry as they
            // were.
            dismissCheckAwProgress();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mIsCheckingAwMode = false;
            // The flag is cleared before anything else here, so from now on a tap opens the page
            // directly.
            mAwMode = aBoolean;
            dismissCheckAwProgress();
            // A disabled entry means a tap came in during the check. The page it asked for opens
            // now with the fresh result, and the entry is enabled again.
            if (!mAwModeView.isEnabled()) {
                openAwPage();
                mAwModeView.setEnabled(true);
            }
        }
    }
}
