/*
 * Scanning screen that starts one scan of external storage for audio files when created, and shows
 * the path currently being scanned. Status events are thinned to at most one per 500 ms before
 * they reach the text view. The scan subscription is dropped in onDestroy.
 */
package com.torsazo.companion.music.ui;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

import java.util.concurrent.TimeUnit;

import speech.sdk.CompanionTracker;
import speech.sdk.PageTrackedActivity;
import speech.sdk.ScanStatusSource;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MusicScanActivity extends PageTrackedActivity {

    private Subscription scanSubscription;

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("music");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_with_action_bar);
        setupToolbar(R.id.toolbar);
        ViewGroup root = (ViewGroup) findViewById(R.id.container);
        View view = getLayoutInflater()
                .inflate(R.layout.music_view_local_scanning, root);
        final TextView scanPathView = (TextView) view.findViewById(R.id.text_scan_path);

        // A plain scan, not a rescan. throttleLast passes on only the latest status in each 500 ms
        // window and runs on its own scheduler. That is why observeOn moves the results back to
        // the main thread before the TextView is touched.
        scanSubscription = new ScanStatusSource().scan(this,
                Environment.getExternalStorageDirectory(), "audio/*",
                false, AndroidSchedulers.mainThread())
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ScanStatusSource.Status>() {
                    @Override
                    public void call(ScanStatusSource.Status statusEvent) {
                        scanPathView.setText(statusEvent.path);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing ends the scan updates, so nothing writes to the destroyed view.
        scanSubscription.unsubscribe();
    }
}
