/*
 * Has no layout of its own and only shows a confirmation dialog; the device_type extra chooses
 * both the wording and the action taken on confirm. On confirm, android_wear launches the Android
 * Wear app, and any other type sends a factory reset message to the watch and deletes the device.
 * Both buttons dismiss the dialog and finish the activity.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.AwUtils;

import speech.sdk.ConfirmDialog;

/**
 * 检测到当前手表安装的是其他手表系统，询问用户是否给此手表执行恢复出厂或者进入AndroidWear应用界面
 *
 */
public class DeviceCheckActivity extends Activity {

    public static final String DEVICE_TYPE_KEY = "device_type";
    private String mCurrentDeviceType = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra leaves the type null, which each of the checks below treats like any
        // type other than android_wear.
        mCurrentDeviceType = intent.getStringExtra(DEVICE_TYPE_KEY);
        starDeviceCheckDialog();
    }

    private void starDeviceCheckDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        final String desc = getDialogDesc();
        dialog.setTitleAndMessage(getDialogTitle(), desc);
        dialog.setButtonTexts(getString(R.string.cancel), getString(R.string.confirm));
        // Back presses and outside taps are blocked, so the dialog ends only through its two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setDeleteListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                DeviceCheckActivity.this.finish();
            }

            @Override
            public void onSubmit() {
                if ("android_wear".equals(mCurrentDeviceType)) {
                    TicwearUiUtils.AndroidWear.launchAndroidWear(DeviceCheckActivity.this);
                } else {
                    TransmitionClient.getInstance().sendMessage("/companion/factory_reset",
                            new byte[0]);
                    TicwearMainUIHelper.deleteDevice(DeviceCheckActivity.this);
                }
                dialog.dismiss();
                DeviceCheckActivity.this.finish();
            }
        });
        dialog.show();
    }

    private String getDialogDesc() {
        if ("android_wear".equals(mCurrentDeviceType)) {
            // The two system names swap places between the branches, so the same format string
            // names the systems in opposite roles for each device type.
            return getString(R.string.tips_unintall_other_watch,
                    AwUtils.getWearOsName(this), getString(R.string.ticwear_os_name));
        } else {
            return getString(R.string.tips_unintall_other_watch,
                    getString(R.string.ticwear_os_name), AwUtils.getWearOsName(this));
        }
    }

    private String getDialogTitle() {
        if ("android_wear".equals(mCurrentDeviceType)) {
            return getString(R.string.tips_unintall_other_watch_title,
                    getString(R.string.ticwear_os_name));
        } else {
            return getString(R.string.tips_unintall_other_watch_title, AwUtils.getWearOsName(this));
        }
    }
}
