package com.torsazo.companion;

import android.os.Bundle;
import android.widget.TextView;

import speech.sdk.BaseActivity;

/**
 * Help of the notification settings, one page by extra "pos": 0 SMS, 1 QQ, 2 skip while the screen
 * is on, 3 notification access for the music card, 4 privacy (extra "title" names the page).
 */
public class NotificationHelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_help);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.notification_help));
        String[] texts = getResources().getStringArray(R.array.notification_help_texts);
        int pos = getIntent().getIntExtra("pos", 0);
        ((TextView) findViewById(R.id.notification_help_text)).setText(texts[pos]);
    }
}
