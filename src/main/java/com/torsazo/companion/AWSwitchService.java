/*
 * Switches the watch's compatibility mode on or off, asks the watch to reboot, then polls until
 * its app list is synced. startAWService accepts only the keys "0" and "1", and onHandleIntent
 * maps "1" to closing and any other non-empty key to starting. startAWMode stores the mode, waits
 * TIME_DELAY, sends the reboot request and begins polling. mCountNum and mHandler are shared by
 * startSyncApp and mRebootRunnable until a sync is seen or the attempts run out.
 */
package com.torsazo.companion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.packagemanager.PackageUpdateService;

import speech.sdk.AppChecker;
import speech.sdk.AppListSyncReceiver;
import speech.sdk.Logger2;
import speech.sdk.OldTracker;
import speech.sdk.WearableApi;

/**
 * Change the AW mode of the watch.
 */
public class AWSwitchService extends IntentService{
    private static final String TAG = "AWSwitchService";
    public static final int TIME_DELAY = 3000;
    public static final String KEY = "key";
    public static final String KEY_RESTART = "key_start";
    public static final String KEY_VALUE_CLOSED = "1";
    public static final String KEY_VALUE_OPEN = "0";
    public static final String AW_MODE_KEY = "aw_start";
    public static final boolean AW_MODE_START = true;
    public static final boolean AW_MODE_CLOSE = false;
    /**
     * Together with WAIT_TIMES this allows at most 16 polls 15 seconds apart, about 240 seconds
     * after the reboot request before the service gives up.
     */
    private static final long WAIT_INTERVA = 15 * 1000;
    private static final long WAIT_TIMES = 16;
    private boolean isShowRestart = true;

    private int mCountNum = 0;
    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * service, and the delayed runnables run there rather than on the intent worker thread.
     */
    private Handler mHandler = new Handler();
    /**
     * One poll: once the app list is synced it shows a toast, records a tracking event, requests
     * the app list and stops; otherwise startSyncApp counts the attempt and reschedules this
     * runnable.
     */
    private Runnable mRebootRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppChecker.isAppListSynced()) {
                Logger2.log(TAG,"sync apps");
                Toast.makeText(AWSwitchService.this, getString(R.string.syncing_apps), Toast.LENGTH_SHORT).show();
                OldTracker.getInstance().trackClick("sucess_close_aw_mode");
                AppListSyncReceiver.getInstance().requestAppList();
                exit();
            } else {
                startSyncApp();
            }
        }
    };

    public AWSwitchService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String key = intent.getStringExtra(KEY);
            isShowRestart = intent.getBooleanExtra(KEY_RESTART, true);
            if (!TextUtils.isEmpty(key)) {
                if (KEY_VALUE_CLOSED.equals(key)) {
                    startAWMode(AW_MODE_CLOSE);
                } else {
                    startAWMode(AW_MODE_START);
                }
            }
        }
    }

    /**
     * Use PackageUpdateService.setCompatModeEnabled to set the AW mode, then reboot watch.
     */
    private void startAWMode(final boolean aw_start) {
        PackageUpdateService.setCompatModeEnabled(aw_start);
        // The reboot request and polling start TIME_DELAY (3 s) after the mode is set; the counter
        // is reset there so each switch gets the full 16 polls.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isShowRestart) {
                    Toast.makeText(AWSwitchService.this, getString(R.string.restart_watch),
                                   Toast.LENGTH_SHORT).show();
                }
                TorsazoApiClient mvlClient = TorsazoClient.getInstance(getApplicationContext());
                WearableApi.MESSAGE_API.sendMessage(mvlClient, "reboot", "/companion/request_restart", new byte[]{0x01});
                mCountNum = 0;
                startSyncApp();
            }
        }, TIME_DELAY);
    }

    private void startSyncApp() {
        // After the 16th scheduled poll finds no sync, the next call stops the service.
        if (mCountNum >= WAIT_TIMES) {
            exit();
        } else {
            mCountNum++;
            if (mHandler != null) {
                // Removing any pending copy first keeps at most one poll queued, even if
                // startSyncApp is reached twice.
                mHandler.removeCallbacks(mRebootRunnable);
            }
            mHandler.postDelayed(mRebootRunnable, WAIT_INTERVA);
        }
    }

    private void exit() {
        mCountNum = 0;
        stopSelf();
    }

    public static void startAWService(Context context, String key) {
        // This overload passes false, so no restart toast is shown.
        startAWService(context, key, false);
    }

    public static void startAWService(Context context, String key, boolean isShowRestart) {
        // A null context, an empty key, or a key other than "0" or "1" is ignored without starting
        // anything.
        if (context != null && !TextUtils.isEmpty(key) && (AWSwitchService.KEY_VALUE_OPEN.equals(key)
                || AWSwitchService.KEY_VALUE_CLOSED.equals(key))) {
            Intent intent = new Intent(context, AWSwitchService.class);
            intent.putExtra(AWSwitchService.KEY, key);
            intent.putExtra(AWSwitchService.KEY_RESTART, isShowRestart);
            context.startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
