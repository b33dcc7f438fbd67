/*
 * Shows the result screen once compat mode is on, where the user can open the watch app, read a
 * help page, or turn the mode off. Turning it off needs a connected watch. disableAwAndRebootWear
 * sends the compat flag as false, waits 5 seconds on mHandler, then sendRebootWearMessage asks the
 * watch to restart and starts RebootingCheckTask. That task polls every 15 seconds until the watch
 * reconnects, then shows a toast, requests the app list and finishes. onDestroy cancels both the
 * task and the pending runnable.
 */
package com.torsazo.companion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.AwUtils;

import java.util.concurrent.TimeUnit;

import speech.sdk.AppChecker;
import speech.sdk.AppListSyncReceiver;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.TorsazoDataApi;
import speech.sdk.OldTracker;
import speech.sdk.WearableApi;

public class AwSuccessActivity extends BaseActivity implements View.OnClickListener {
  private ProgressDialog mDialog;
  private RebootingCheckTask mRebootingCheckTask;
  private Handler mHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_aw_success);
    getWindow().setBackgroundDrawableResource(R.color.window_dark_bg);
    String awName = AwUtils.getWearOsName(this);
    ((TextView) findViewById(R.id.open_aw)).setText(awName);
    ((TextView) findViewById(R.id.aw_success_info)).setText(
        getString(R.string.aw_success_info, awName));
    ((TextView) findViewById(R.id.aw_success_tips)).setText(getString(R.string.aw_success_tips,
        awName, awName));
    ((TextView) findViewById(R.id.aw_connect_tv)).setText(getString(R.string.aw_difficult_connect,
        awName));
    findViewById(R.id.open_aw).setOnClickListener(this);
    findViewById(R.id.close).setOnClickListener(this);
    findViewById(R.id.aw_connect_tv).setOnClickListener(this);
  }

  @Override
  public void onDestroy() {
    // cancel(true) interrupts the task's sleep, so doInBackground returns false and onCancelled
    // closes the dialog.
    if (mRebootingCheckTask != null && !mRebootingCheckTask.isCancelled()) {
      mRebootingCheckTask.cancel(true);
    }
    mHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  protected void showNotConnectedAlert() {
    final ConfirmDialog dialog = new ConfirmDialog(this);
    dialog.setMessage(getResources().getString(R.string.aw_wear_no_connect_alert_message));
    dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
        getResources().getString(R.string.aw_wear_no_connect_ok));
    dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
      @Override
      public void onCancel() {
        dialog.dismiss();
      }

      @Override
      public void onSubmit() {
        dialog.dismiss();
        AwDownloadActivity.launchHome(AwSuccessActivity.this);
        finish();
      }
    });
    dialog.show();
  }

  private void showDisableAwDialog() {
    final ConfirmDialog dialog = new ConfirmDialog(this);
    dialog.setMessage(getResources().getString(R.string.aw_disable_message));
    dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
        getResources().getString(R.string.aw_disable_ok));
    dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
      @Override
      public void onCancel() {
        dialog.dismiss();
      }

      @Override
      public void onSubmit() {
        // Shows the disabling progress dialog before this confirm dialog is dismissed.
        disableAwAndRebootWear();
        dialog.dismiss();
        OldTracker.getInstance().trackClick("try_close_aw_mode");
      }
    });
    dialog.show();
  }

  protected void disableAwAndRebootWear() {
    showCheckAwProgress(R.string.aw_disableing_message);
    // The callback is empty and times out after 5000 ms. The reboot is not tied to it; it runs
    // from the fixed 5000 ms delay below.
    PackageUpdateService.setCompatModeEnabled(false).setResultCallback(
        new ResultCallback<TorsazoDataApi.DataItemResult>() {
          @Override
          public void onResult(TorsazoDataApi.DataItemResult dataItemResult) {
          }
        }, 5000, TimeUnit.MILLISECONDS);
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        sendRebootWearMessage();
      }
    }, 5000);
  }

  protected void sendRebootWearMessage() {
    dismissCheckAwProgress();
    TorsazoApiClient client = TorsazoClient.getInstance(getApplicationContext());
    WearableApi.MESSAGE_API.sendMessage(client, "reboot", "/companion/request_restart", new byte[]{1});
    // Cancels any earlier poll so only one task waits for the reconnect.
    if (mRebootingCheckTask != null) {
      mRebootingCheckTask.cancel(true);
    }
    mRebootingCheckTask = new RebootingCheckTask();
    mRebootingCheckTask.execute();
  }

  protected void showDisableResult(boolean success) {
    Toast.makeText(this, success ?
        R.string.aw_disable_success : R.string.aw_disable_failed, Toast.LENGTH_SHORT).show();
    // Leaves the screen once the result is shown.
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
      dismissCheckAwProgress();
      // On false, from an interrupt or cancel, only the dialog is closed and the screen stays
      // open.
      if (result) {
        showDisableResult(true);
        OldTracker.getInstance().trackClick("sucess_close_aw_mode");
        AppListSyncReceiver.getInstance().requestAppList();
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      dismissCheckAwProgress();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Checks isCancelled between sleeps, and cancel(true) also interrupts the sleep, so either
      // way the task ends with false. Each pass sleeps 15 s before testing the connection, so a
      // link that is still up before the reboot is not counted.
      while(!isCancelled()) {
        try {
          Thread.sleep(15 * 1000);
          if (isConnected()) {
            return true;
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          return false;
        }
      }
      return false;
    }
  }

  public void showCheckAwProgress(int text) {
    mDialog = new ProgressDialog(this);
    mDialog.setIndeterminate(true);
    String message = getString(text);
    mDialog.setMessage(message);
    mDialog.setCanceledOnTouchOutside(false);
    mDialog.show();
  }

  public void dismissCheckAwProgress() {
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.open_aw:
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry; the else branch shows a toast in that case.
        Intent intent = getPackageManager()
            .getLaunchIntentForPackage(AwDownloadActivity.getAwPackage(this));
        if (intent != null) {
          startActivity(intent);
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.can_not_open_aw,
                  AwUtils.getWearOsName(this)), Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.close:
        // Turning the mode off needs the watch, since the flag and the restart message are both
        // sent to it.
        if (isConnected()) {
          showDisableAwDialog();
        } else {
          showNotConnectedAlert();
        }
        break;
      case R.id.aw_connect_tv:
        Intent browserintent = new Intent(this, BrowserActivity.class);
        // Picks the regional or English help page and passes it to the browser with back
        // navigation and a title.
        String url = AppChecker.isMainlandChina(this) ?
            "https://help.example/help/page/aw-problem.html"
                : "https://help.example/help/en/page/aw-problem.html";
        browserintent.putExtra("url", url);
        browserintent.putExtra("can_goback", true);
        browserintent.putExtra("key_title",
            getString(R.string.title_help_center));
        startActivity(browserintent);
        break;
    }
  }

  private boolean isConnected() {
    return TransmitionClient.getInstance().isConnected();
  }
}
