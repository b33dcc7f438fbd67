package com.torsazo.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import speech.sdk.BaseActivity;

/**
 * Android Wear compatibility mode, before it is switched: with "isaw" (the mode is on) it offers
 * to turn it off; otherwise it warns what the mode does and goes on to AwDownloadActivity, which
 * gets the Wear OS app and turns the mode on.
 */
public class AwWarningActivity extends BaseActivity implements View.OnClickListener {
    private boolean mAwMode;

    /** Turns compatibility mode off and restarts the watch, with the restart toast. */
    public static void closeAWMode(Activity activity) {
        AWSwitchService.startAWService(activity, AWSwitchService.KEY_VALUE_CLOSED, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_warning);
        mAwMode = getIntent().getBooleanExtra("isaw", false);
        ((TextView) findViewById(R.id.aw_warning_text)).setText(
                mAwMode ? R.string.aw_warning_close : R.string.aw_warning_open);
        Button button = (Button) findViewById(R.id.aw_warning_btn);
        button.setText(mAwMode ? R.string.aw_warning_close_btn : R.string.aw_warning_open_btn);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mAwMode) {
            closeAWMode(this);
        } else {
            startActivity(new Intent(this, AwDownloadActivity.class));
        }
        finish();
    }
}
