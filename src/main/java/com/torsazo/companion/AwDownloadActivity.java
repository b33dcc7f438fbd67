/*
 * Lets the user download the watch compatibility app package onto the phone, then turn compat mode
 * on and reboot the watch. onResume calls getUninstalledApks, which checks each package from
 * getAwPackages with the PackageManager and updates its progress view. If any package is missing,
 * the button enqueues DownloadManager requests and saves their ids in shared preferences. Once all
 * are installed, the button becomes a reboot action: enableAw sends the compat flag, mHandler
 * waits 5 seconds, sendRebootWearMessage asks the watch to restart, and RebootingCheckTask polls
 * until it reconnects before opening AwSuccessActivity. mDownloading, mHandler and
 * mRebootingCheckTask are shared between these steps and are cleared in onDestroy.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.companion.view.CircleProgressView;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.AwUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.TorsazoDataApi;
import speech.sdk.NetworkUtils;
import speech.sdk.OldTracker;
import speech.sdk.WearableApi;

public class AwDownloadActivity extends BaseActivity {
  private static final String DOWNLOAD_URL = "https://downloads.example/googleapks/";
  /**
   * Progress view ids, read in step with the array from getAwPackages. getUninstalledApks and
   * updateDownloadingStatus index both arrays with the same i up to CPV_IDS.length, so the two
   * must stay the same length (one entry each here).
   */
  private static final int[] CPV_IDS = {
      R.id.cpv_aw,
  };
  public static final String SHARED_PREF = "torsazo_aw_download";
  public static final String DOWNLOAD_KEY = "download_key";
  private static final String GMS = "com.google.android.gms";
  public static final String INTERNATION_AW = "com.google.android.wearable.app";
  public static final String LOCAL_AW = "com.google.android.wearable.app.cn";
  /**
   * Set on the first getAwPackage call and then reused for the life of the process, so installing
   * or removing packages later does not change the choice.
   */
  private static String awPackage = null;

  private RebootingCheckTask mRebootingCheckTask;
  private ProgressDialog mDialog;
  private CircleProgressView[] mProgressView = new CircleProgressView[CPV_IDS.length];
  /**
   * Package names whose downloads were enqueued from this screen. A package stays in the set, and
   * keeps its spinner, until getUninstalledApks finds it installed.
   */
  private Set<String> mDownloading = new HashSet<>();
  private Handler mHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_aw_download);
    getWindow().setBackgroundDrawableResource(R.color.window_dark_bg);
    TextView awTitle = (TextView) findViewById(R.id.title_aw);
    awTitle.setText(AwUtils.getWearOsName(this));
    int count = CPV_IDS.length;
    for (int i = 0; i < count; i++) {
      mProgressView[i] = (CircleProgressView) findViewById(CPV_IDS[i]);
    }
    // Only shows a hint; the download button is still wired up in onResume.
    if (!NetworkUtils.isNetworkAvailable(this)) {
      findViewById(R.id.aw_download_tips).setVisibility(View.VISIBLE);
    }
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, and the catch
   * turns that into false.
   */
  public static boolean isAvailable(PackageManager pm, String packageName) {
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static String getAwPackage(Context context) {
    PackageManager pm = context.getPackageManager();
    // The international package wins only when it and GMS are installed and the local one is not.
    // Otherwise the local package is used if installed, and if neither applies the string resource
    // gives the name. For example, with all three installed the result is LOCAL_AW.
    if (awPackage == null) {
      boolean hasInternationAw = isAvailable(pm, INTERNATION_AW);
      boolean hasGms = isAvailable(pm, GMS);
      if (hasInternationAw && hasGms && !isAvailable(pm, LOCAL_AW)) {
        awPackage = INTERNATION_AW;
      } else if (isAvailable(pm, LOCAL_AW)) {
        awPackage = LOCAL_AW;
      } else {
        awPackage = context.getResources().getString(R.string.aw_package_name);
      }
    }
    return awPackage;
  }

  public static String[] getAwPackages(Context context) {
    String[] entries = { getAwPackage(context) };
    return entries;
  }

  /**
   * Missing packages get the disabled colour, or a spinner if already downloading, and are
   * returned. Installed ones get a filled default-colour view and are dropped from mDownloading.
   */
  private List<String> getUninstalledApks() {
    PackageManager pm = this.getPackageManager();
    Resources res = getResources();
    List<String> apks = new ArrayList<>();
    final int count = CPV_IDS.length;
    final String[] entries = getAwPackages(this);
    for (int i = 0; i < count; i++) {
      if (!isAvailable(pm, entries[i])) {
        boolean downloading = mDownloading.contains(entries[i]);
        updateProgressViewStatus(res, mProgressView[i], downloading);
        apks.add(entries[i]);
      } else {
        mProgressView[i].setColor(res.getColor(R.color.cpv_default_color));
        mProgressView[i].setIndeterminate(false);
        mProgressView[i].setFill(true);
        mDownloading.remove(entries[i]);
      }
    }
    return apks;
  }

  public void onResume() {
    super.onResume();
    final List<String> apks = getUninstalledApks();
    final Button button = (Button) findViewById(R.id.btn_download_google);
    // Checked on every resume, so coming back after an install switches the button to reboot. The
    // download listener checks again on click because packages may be installed between resume and
    // the tap.
    if (apks.isEmpty()) {
      button.setEnabled(true);
      button.setText(R.string.reboot_wear);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (isConnected()) {
            showRebootWearAlert();
          } else {
            showNotConnectedAlert();
          }
        }
      });
    } else {
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final List<String> uninstalledApks = getUninstalledApks();
          if (uninstalledApks.size() == 0) {
            return;
          }
          doDownloadApks(uninstalledApks, button);
        }
      });
    }
  }

  private void doDownloadApks(List<String> uninstalledApks, Button button) {
    int installNonMarket;
    try {
      // Reads the unknown-sources install setting. Any value other than 1 stops the download
      // below.
      installNonMarket =
          Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
    } catch (Settings.SettingNotFoundException e) {
      // Without the setting, go on with the download
      installNonMarket = 1;
    }
    // Both dialog buttons only dismiss it, so the user must change the setting and tap the button
    // again.
    if (installNonMarket != 1) {
      final ConfirmDialog dialog = new ConfirmDialog(this);
      dialog.setMessage(getResources().getString(R.string.aw_wear_install_apk_tips));
      dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
          getResources().getString(R.string.aw_disable_ok));
      dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
        @Override
        public void onCancel() {
          dialog.dismiss();
        }

        @Override
        public void onSubmit() {
          dialog.dismiss();
        }
      });
      dialog.show();
      return;
    }
    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    SharedPreferences preferences = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    // Download ids are stored as strings because SharedPreferences only holds string sets; this
    // replaces any set saved earlier under DOWNLOAD_KEY.
    Set<String> downloadSet = new HashSet<>();
    try {
      for (String apk : uninstalledApks) {
        // The URL is the base plus the package name plus ".apk". For a package "p.q" it ends in
        // "p.q.apk", saved as "p.q.apk" under /googleapks in public external storage.
        String downloadUrl = DOWNLOAD_URL + apk + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setDestinationInExternalPublicDir("/googleapks", apk + ".apk");
        long downloadId = downloadManager.enqueue(request);
        downloadSet.add(downloadId + "");
      }
      // Runs only after every enqueue succeeds. If one throws, a toast is shown and the saved ids
      // are left as before, though earlier requests in the loop stay queued.
      updateDownloadingStatus(uninstalledApks);
      preferences.edit().putStringSet(DOWNLOAD_KEY, downloadSet).apply();
    } catch (Exception ignored) {
      Toast.makeText(this, R.string.aw_wear_download_failed, Toast.LENGTH_LONG).show();
    }
    // Disabled whether or not the enqueue succeeded, until the next onResume rebuilds the button.
    button.setEnabled(false);
  }

  protected void showNotConnectedAlert() {
    final ConfirmDialog dialog = new ConfirmDialog(this);
    dialog.setMessage(getResources().getString(R.string.aw_wear_no_connect_alert_message));
    dialog.setButtons(getResources().getString(R.string.aw_wear_no_connect_cancel),
        getResources().getString(R.string.aw_wear_no_connect_ok));
    dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
      @Override
      public void onCancel() {
        dialog.dismiss();
      }

      @Override
      public void onSubmit() {
        dialog.dismiss();
        launchHome(AwDownloadActivity.this);
        finish();
      }
    });
    dialog.show();
  }

  public static void launchHome(Activity activity) {
    Intent home = new Intent(activity, TicwearWatchMainActivity.class);
    // If the home activity is already in the task, CLEAR_TOP finishes the activities above it
    // instead of stacking a new copy.
    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    activity.startActivity(home);
  }

  private void updateProgressViewStatus(Resources res, CircleProgressView v, boolean d) {
    // A downloading package shows a spinning default-colour ring. An idle missing package shows a
    // static, unfilled disabled-colour ring at progress 100.
    v.setColor(res.getColor(d ? R.color.cpv_default_color : R.color.cpv_disable_color));
    v.setFill(false);
    v.setProgress(100);
    v.setIndeterminate(d);
    if (d) {
      v.startSpinning();
    }
  }

  protected void updateDownloadingStatus(List<String> apks) {
    // Replaces the set rather than adding to it, so only the latest batch is marked as
    // downloading.
    mDownloading.clear();
    mDownloading.addAll(apks);
    int count = CPV_IDS.length;
    final String[] entries = getAwPackages(this);
    for (int i = 0; i < count; i++) {
      if (apks.contains(entries[i])) {
        updateProgressViewStatus(getResources(), mProgressView[i], true);
      }
    }
  }

  public void onDestroy() {
    mDownloading.clear();
    // Drops the pending 5-second reboot runnable, and cancel(true) interrupts the polling sleep,
    // so neither acts on a destroyed activity.
    mHandler.removeCallbacksAndMessages(null);
    if (mRebootingCheckTask != null) {
      mRebootingCheckTask.cancel(true);
    }
    super.onDestroy();
  }

  private void showRebootWearAlert() {
    final ConfirmDialog dialog = new ConfirmDialog(this);
    dialog.setMessage(getResources()
        .getString(R.string.aw_wear_alert_message, AwUtils.getWearOsName(this)));
    dialog.setButtons(getResources().getString(R.string.aw_wear_alert_cancel),
        getResources().getString(R.string.aw_wear_alert_ok));
    dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
      @Override
      public void onCancel() {
        // Declining the reboot leaves this screen entirely.
        dialog.dismiss();
        finish();
      }

      @Override
      public void onSubmit() {
        dialog.dismiss();
        showCheckAwProgress(R.string.aw_enableing_message);
        enableAw();
      }
    });
    dialog.show();
  }

  private boolean isConnected() {
    return TransmitionClient.getInstance().isConnected();
  }

  private void enableAw() {
    // The result callback is empty and has a 4000 ms timeout. The reboot does not wait for it; it
    // runs after the fixed 5000 ms delay below.
    PackageUpdateService.setCompatModeEnabled(true).setResultCallback(
        new ResultCallback<TorsazoDataApi.DataItemResult>() {
          @Override
          public void onResult(TorsazoDataApi.DataItemResult dataItemResult) {
          }
        }, 4000, TimeUnit.MILLISECONDS);

    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        sendRebootWearMessage();
      }
    }, 5000);
  }

  private void sendRebootWearMessage() {
    // Closes the enabling dialog; RebootingCheckTask.onPreExecute then shows the rebooting one.
    dismissCheckAwProgress();
    TorsazoApiClient client = TorsazoClient.getInstance(getApplicationContext());
    WearableApi.MESSAGE_API.sendMessage(client, "reboot", "/companion/request_restart", new byte[]{1});
    // Cancels any earlier poll so only one task is waiting for the reconnect.
    if (mRebootingCheckTask != null) {
      mRebootingCheckTask.cancel(true);
    }
    mRebootingCheckTask = new RebootingCheckTask();
    mRebootingCheckTask.execute();
  }

  private void showCheckAwProgress(int text) {
    // Each call makes a new dialog and overwrites mDialog, so dismissCheckAwProgress only closes
    // the newest one.
    mDialog = new ProgressDialog(this);
    mDialog.setIndeterminate(true);
    String message = getString(text);
    mDialog.setMessage(message);
    mDialog.setCanceledOnTouchOutside(false);
    mDialog.show();
  }

  private void dismissCheckAwProgress() {
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
  }

  private void showLaunchAwAlert() {
    startActivity(new Intent(this, AwSuccessActivity.class));
    finish();
  }

  class RebootingCheckTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showCheckAwProgress(R.string.aw_rebooting_message);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // The poll can finish after the activity is gone; this guard stops it from starting
      // AwSuccessActivity from a dead screen.
      if (isDestroyed()) {
        return;
      }
      dismissCheckAwProgress();
      // result is false only when the sleep was interrupted, for example by cancel(true); then
      // only the dialog is closed.
      if (result) {
        showLaunchAwAlert();
        OldTracker.getInstance().trackClick("success_open_aw_mode");
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      dismissCheckAwProgress();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        // Poll every 15s until the watch has reconnected after the reboot
        do {
          // Sleeps before the first check so a connection that is still up before the reboot is
          // not counted. The wait is at least 15 s and has no upper limit.
          Thread.sleep(15 * 1000);
        } while (!isConnected());
        return true;
      } catch (InterruptedException e) {
        e.printStackTrace();
        return false;
      }
    }
  }
}
