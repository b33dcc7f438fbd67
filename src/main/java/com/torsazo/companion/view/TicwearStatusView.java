/*
 * Shows the watch's link state, its battery level and a battery-optimization tip in one inflated
 * header. The owning screen drives it: updateStatus sets the link text and shows the battery line
 * only for a Bluetooth link, and setBatteryLevel fills in the number.
 * updateBatteryOptimizeVisibility re-checks the system setting, and the tip changes only when it
 * is called.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.companion.BatteryOptimizeActivity;
import com.torsazo.companion.R;

import speech.sdk.BatteryOptimizeChecker;
import speech.sdk.OldTracker;

/**
 * Header of the main screen: the watch's connection (1 Bluetooth, 2 cloud, 3 disconnected, as the
 * main screen's STATUS), its battery level, and a tip that opens the battery optimization screen
 * while the system still optimizes this app.
 */
public class TicwearStatusView extends LinearLayout {
    /**
     * Any status other than these two, 3 included, is shown as disconnected.
     */
    private static final int STATUS_BT_CONNECTED = 1;
    private static final int STATUS_CLOUD_CONNECTED = 2;

    private TextView statusText;
    private TextView batteryText;
    private View batteryOptimizeLayout;

    public TicwearStatusView(Context context) {
        this(context, null);
    }

    public TicwearStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaches the layout to this view, so the findViewById calls below can find its children;
        // they must run after it.
        LayoutInflater.from(context).inflate(R.layout.ticwear_status_view, this, true);
        statusText = (TextView) findViewById(R.id.connect_status);
        batteryText = (TextView) findViewById(R.id.battery_level);
        batteryOptimizeLayout = findViewById(R.id.layout_battery_optimize);
        // A tap opens the battery optimization screen and logs the click under
        // enter_battery_optimize.
        batteryOptimizeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), BatteryOptimizeActivity.class));
                OldTracker.getInstance().trackClick("enter_battery_optimize");
            }
        });
    }

    /** The battery level is known only while Bluetooth connects the watch. */
    public void updateStatus(int status) {
        if (status == STATUS_BT_CONNECTED) {
            statusText.setText(R.string.bluetooth_connect);
        } else if (status == STATUS_CLOUD_CONNECTED) {
            statusText.setText(R.string.cloud_connected);
        } else {
            statusText.setText(R.string.bluetooth_disconnect);
        }
        // GONE rather than INVISIBLE, so the line takes no space; for status 2 the text says
        // cloud, but the battery line is still removed.
        batteryText.setVisibility(status == STATUS_BT_CONNECTED ? VISIBLE : GONE);
    }

    public void setBatteryLevel(int level) {
        // Only sets the text; it is visible only while updateStatus last got 1.
        batteryText.setText(getContext().getString(R.string.battery_level_format, level));
    }

    public void updateBatteryOptimizeVisibility() {
        // Shown while the app is still optimized, and hidden once the system ignores optimization
        // for it.
        batteryOptimizeLayout.setVisibility(
                BatteryOptimizeChecker.isIgnoringOptimization(getContext()) ? GONE : VISIBLE);
    }
}
