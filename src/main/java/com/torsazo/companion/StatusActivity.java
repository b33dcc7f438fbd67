/*
 * Shows the paired watch's name from CompanionSetting and the live connection state from
 * TransmitionClient.
 */
package com.torsazo.companion;

import android.os.Bundle;
import android.widget.TextView;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;

import speech.sdk.BaseActivity;

/**
 * The watch's connection status: the paired watch's name and whether it is connected now.
 */
public class StatusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
    }

    /**
     * Both values are read again on every resume, so coming back to the screen shows the current
     * name and connection rather than those at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.status_device_name)).setText(CompanionSetting.getDeviceName());
        ((TextView) findViewById(R.id.status_connection)).setText(TransmitionClient.getInstance().isConnected()
                ? R.string.status_connected : R.string.status_disconnected);
    }
}
