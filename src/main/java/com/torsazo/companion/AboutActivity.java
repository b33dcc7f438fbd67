/*
 * Shows the about screen with the app version and a region-specific logo, and opens web pages in
 * BrowserActivity from four entries. Each tap builds an intent carrying the page address, a title
 * and usually a can_goback flag, picks the address by AppChecker.isOverseas where the entry has
 * regional variants, starts the browser and records a tracking event named for the entry.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import speech.sdk.AppChecker;
import speech.sdk.BaseActivity;
import speech.sdk.OldTracker;

public class AboutActivity extends BaseActivity implements OnClickListener {
    private static final String OVERSEA_BBS_URL = "https://www.facebook.com/examplevendor/";
    private static final String CHINA_BBS_URL = "http://bbs.vendor.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initUi();
    }

    private void initUi() {
        setTitle(R.string.main_menu_about_us);
        findViewById(R.id.home_web).setOnClickListener(this);
        findViewById(R.id.bbs_web).setOnClickListener(this);
        findViewById(R.id.ticwear_weibo).setOnClickListener(this);
        findViewById(R.id.legal_statement).setOnClickListener(this);

        ((TextView) findViewById(R.id.version_tv)).setText(getAppVersionName());
        ImageView img = (ImageView)findViewById(R.id.img);
        // The logo follows the same overseas check that picks the page addresses.
        if (AppChecker.isOverseas(this)) {
            img.setImageResource(R.drawable.oversea_about_ticlogo);
        } else {
            img.setImageResource(R.drawable.about_ticlogo);
        }
    }

    /**
     * Prefixes the version with "v", so "2.1" shows as "v2.1"; an empty version yields an empty
     * label rather than a bare "v".
     */
    public String getAppVersionName() {
        String versionName = AppChecker.getVersionName();
        return versionName.isEmpty() ? "" : "v" + versionName;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; every entry registered in initUi has a branch, and
        // any other id does nothing.
        int id = v.getId();
        if (id == R.id.home_web) {
            Intent webIntent = new Intent(this, BrowserActivity.class);
            if (AppChecker.isOverseas(this)) {
                webIntent.putExtra("url", "https://en.vendor.example/");
            } else {
                webIntent.putExtra("url", "http://vendor.example/");
            }
            webIntent.putExtra("can_goback", true);
            webIntent.putExtra("key_title", getString(R.string.home_web));
            startActivity(webIntent);
            OldTracker.getInstance().trackClick("ticwear_home_page");
        } else if (id == R.id.bbs_web) {
            Intent webIntent = new Intent(this, BrowserActivity.class);
            // Checks the region with the application context, where the other entries pass the
            // activity.
            boolean overseas = AppChecker.isOverseas(getApplicationContext());
            if (overseas) {
                webIntent.putExtra("url", OVERSEA_BBS_URL);
            } else {
                webIntent.putExtra("url", CHINA_BBS_URL);
            }
            webIntent.putExtra("can_goback", true);
            webIntent.putExtra("key_title", getString(R.string.bbs_web));
            startActivity(webIntent);
            OldTracker.getInstance().trackClick("ticwear_forum");
        } else if (id == R.id.ticwear_weibo) {
            Intent webIntent = new Intent(this, BrowserActivity.class);
            // This entry uses one address for every region.
            webIntent.putExtra("url", "http://weibo.com/u/1000000000?refer_flag=1001030101_");
            webIntent.putExtra("can_goback", true);
            webIntent.putExtra("key_title", getString(R.string.ticwear_weibo));
            startActivity(webIntent);
            OldTracker.getInstance().trackClick("ticwear_sina_weibo");
        } else if (id == R.id.legal_statement) {
            // Unlike the other entries, this intent sets no can_goback extra, so BrowserActivity
            // receives only the address and the title.
            Intent webIntent = new Intent(this, BrowserActivity.class);
            if (AppChecker.isOverseas(this)) {
                webIntent.putExtra("url", "http://vendor.example/notices-en.html");
            } else {
                webIntent.putExtra("url", "http://vendor.example/notices.html");
            }
            webIntent.putExtra("key_title", getString(R.string.legal_notices));
            startActivity(webIntent);
            OldTracker.getInstance().trackClick("user_agreement");
        }
    }
}
