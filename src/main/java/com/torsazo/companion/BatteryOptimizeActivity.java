package com.torsazo.companion;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import speech.sdk.BaseActivity;
import speech.sdk.BatteryOptimizeChecker;

/**
 * Explains why the app should be left out of battery optimization and asks the system for it;
 * closes once the system leaves the app out.
 */
public class BatteryOptimizeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_optimize);
        setTitle(R.string.battery_optimize_title);
        findViewById(R.id.btn_battery_optimize).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("BatteryLife")
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BatteryOptimizeChecker.isIgnoringOptimization(this)) {
            finish();
        }
    }
}
