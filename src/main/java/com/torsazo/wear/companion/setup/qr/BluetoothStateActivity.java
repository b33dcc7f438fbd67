/*
 * Gate before QR scanning. It shows either a no-Bluetooth message or a turn-on button, chosen by
 * the state extra. As soon as the adapter is on, whether already on at resume or reported by a
 * STATE_ON broadcast while resumed, it starts ScanQrActivity and finishes. The state receiver is
 * registered only between onResume and onPause.
 */
package com.torsazo.wear.companion.setup.qr;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.BaseActivity;

public class BluetoothStateActivity extends BaseActivity {
    /**
     * Values of the BT_STATE extra. Any other value, including a missing extra read as -1, goes
     * straight on to scanning.
     */
    public static final String BT_STATE = "state";
    public static final int NO_BLUETOOTH = 0;
    public static final int BLUETOOTH_DISABLE = 1;
    private static final IntentFilter BLUETOOTH_ACTIVATED_FILTER =
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_state);
        initUI();
    }

    private void initUI() {
        hideToolBar();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.turn_on_bluetooth);
        TextView noBluetoothTV = (TextView) findViewById(R.id.no_bluetooth_tv);
        int state = getIntent().getIntExtra(BT_STATE, -1);
        switch (state) {
            case NO_BLUETOOTH:
                layout.setVisibility(View.GONE);
                noBluetoothTV.setVisibility(View.VISIBLE);
                break;
            case BLUETOOTH_DISABLE:
                layout.setVisibility(View.VISIBLE);
                noBluetoothTV.setVisibility(View.GONE);
                break;
            default:
                openBtSuccess();
        }
        findViewById(R.id.open_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // enable() only starts turning the adapter on; completion arrives through
                // mBroadcastReceiver as STATE_ON.
                adapter.enable();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth have no adapter.
        if (adapter != null && adapter.isEnabled()) {
            openBtSuccess();
        }
        // Registered on each resume and unregistered in onPause, so registrations and
        // unregistrations stay paired.
        registerReceiver(mBroadcastReceiver, BLUETOOTH_ACTIVATED_FILTER);
    }

    @Override
    public void onPause() {
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            // Intermediate states such as turning on are ignored; a missing extra is read as off.
            if (state == BluetoothAdapter.STATE_ON) {
                openBtSuccess();
            }
        }
    };

    private void openBtSuccess() {
        Intent intent = new Intent(this, ScanQrActivity.class);
        // The "logout" extra carries whether this is the first setup.
        intent.putExtra("logout", CompanionSetting.isFirstSetup(getBaseContext()));
        startActivity(intent);
        finish();
    }
}
