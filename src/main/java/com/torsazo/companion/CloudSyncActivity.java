/*
 * Shows the cloud sync screen: a toolbar whose up arrow only closes the screen, a button that
 * turns off the wearable data API, records a tracking event and closes, and a tip rendered from an
 * HTML string resource. All views are wired once in initUi, which onCreate calls after the layout
 * is set.
 */
package com.torsazo.companion;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.torsazo.log.Properties;

import speech.sdk.BaseActivity;
import speech.sdk.OldTracker;
import speech.sdk.WearableApi;

public class CloudSyncActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sync);
        initUi();
    }

    private void initUi() {
        hideToolBar();
        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.cloud_sync_title));
        // The toolbar is installed as the action bar first, so that getSupportActionBar below
        // returns it and can show the up arrow.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudSyncActivity.this.finish();
            }
        });
        findViewById(R.id.close_cloud_sync_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is turned off and the event is recorded before finish, so the screen closes
                // only after both calls return.
                WearableApi.DATA_API.disable(TorsazoClient.getInstance());
                Properties properties = new Properties();
                properties.put("from", "companion");
                OldTracker.getInstance().trackClickWithProperties("cs_disable", properties);
                CloudSyncActivity.this.finish();
            }
        });
        // The tip resource holds HTML markup, so it is parsed into styled text instead of being
        // shown as plain text.
        Spanned commentText = Html.fromHtml(getString(R.string.cloud_sync_tip_two));
        TextView tipsTv = (TextView) findViewById(R.id.cloud_sync_tips);
        tipsTv.setText(commentText);
    }

}
