package com.torsazo.companion.lpa;

import android.os.Bundle;

import com.torsazo.companion.R;

import speech.sdk.BaseActivity;

/**
 * The watch's mobile data (eSIM) screen of the carrier channel that opens it in the app.
 */
public class SimOpenBaseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_open);
        setTitle(R.string.item_3g_center);
    }
}
