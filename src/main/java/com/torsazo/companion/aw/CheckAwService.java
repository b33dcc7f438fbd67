/*
 * Turns off a compatibility mode when the phone is not in watch mode, no Google wearable companion
 * app is installed, and the mode reports enabled. Callers go through startCheck, which sends the
 * CHECK_EXISTS action. onHandleIntent runs the check for that action. If the conditions match, the
 * mode is disabled, the watch is asked to restart, and the connection is polled until it returns.
 * The static awModeClosed flag holds the outcome of the latest check for other code to read.
 */
package com.torsazo.companion.aw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.AwDownloadActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;

import speech.sdk.AppChecker;
import speech.sdk.AppListSyncReceiver;
import speech.sdk.ForegroundService;
import speech.sdk.OldTracker;
import speech.sdk.WearableApi;

public class CheckAwService extends ForegroundService {
  /**
   * Rewritten at the end of every check, after any close attempt has finished, so readers see the
   * state after that attempt.
   */
  public static boolean awModeClosed;

  public CheckAwService() {
    super("CheckAwService");
  }

  public static void startCheck(Context context) {
    Intent intent = new Intent(context, CheckAwService.class);
    intent.setAction("com.torsazo.companion.aw.action.CHECK_EXISTS");
    // From Android O a background start must use startForegroundService, which expects the service
    // to enter the foreground shortly after.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  protected void onHandleIntent(@NonNull Intent intent) {
    // Intents with any other action are ignored.
    if (intent != null && "com.torsazo.companion.aw.action.CHECK_EXISTS".equals(intent.getAction())) {
      checkAndCloseAwMode();
    }
  }

  private void checkAndCloseAwMode() {
    if (isNotWatchMode() && !isGoogleWearInstalled() && hasAwPackage()) {
      closeAwMode();
    }
    // hasAwPackage is read again here, so the flag reflects the mode state after closeAwMode has
    // run.
    awModeClosed = (!isNotWatchMode() || isGoogleWearInstalled()) && hasAwPackage();
  }

  private boolean isGoogleWearInstalled() {
    PackageManager packageManager = getPackageManager();
    // Either the global or the .cn package name counts as installed.
    return AwDownloadActivity.isAvailable(packageManager, "com.google.android.wearable.app") ||
        AwDownloadActivity.isAvailable(packageManager, "com.google.android.wearable.app.cn");
  }

  private boolean isNotWatchMode() {
    return !AppChecker.isWatchMode(this);
  }

  private boolean hasAwPackage() {
    return PackageUpdateService.isCompatModeEnabled();
  }

  private boolean isWatchConnected() {
    return TransmitionClient.getInstance().isConnected();
  }

  private void closeAwMode() {
    OldTracker.getInstance().trackPageEvent("CheckAwService", "try_close_aw_mode");
    PackageUpdateService.setCompatModeEnabled(false);

    // Wait 5 seconds before asking the watch to restart.
    try {
      // An interrupt only logs the trace, and the restart message is still sent.
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    TorsazoApiClient torsazoApiClient = TorsazoClient.getInstance(getApplicationContext());
    WearableApi.MESSAGE_API
        .sendMessage(torsazoApiClient, "reboot", "/companion/request_restart", new byte[]{1});
    // Blocks for up to ten 15-second sleeps, about 150 seconds. On reconnect it logs success and
    // requests the app list; otherwise it returns without a result.
    int count = 0;
    // Check the watch connection every 15 seconds, up to 10 times.
    while (count < 10) {
      try {
        Thread.sleep(15 * 1000);
        count++;
        if (isWatchConnected()) {
          OldTracker.getInstance().trackPageEvent("CheckAwService", "sucess_close_aw_mode");
          AppListSyncReceiver.getInstance().requestAppList();
          return;
        }
      } catch (InterruptedException e) {
        // An interrupted sleep skips count++, so interrupts add extra rounds beyond ten.
        e.printStackTrace();
      }
    }
  }
}
