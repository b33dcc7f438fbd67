/*
 * Shows a prompt for an available app update, built from the update_info parcel and the status int
 * passed in the launching intent. onCreate reads those extras first, then initViews binds the
 * views and updateViews fills them from the extras. The update button either installs the package
 * that is already downloaded or starts a download through the shared UpdateChecker. The cancel
 * button instead stores the reminder checkbox for this update number. Both buttons close the
 * activity.
 */
package com.torsazo.companion.ota;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;

import java.util.Locale;

import speech.sdk.NetworkUtils;
import speech.sdk.UpdateChecker;

public class UpdateDialogActivity extends Activity implements View.OnClickListener {

  private UpdateResponse updateInfo;
  private int status;

  private ImageView wifiWarning;
  private TextView contentView;
  private CheckBox checkBox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_dialog);

    Intent intent = getIntent();
    if (intent != null) {
      updateInfo = intent.getParcelableExtra("update_info");
      status = intent.getIntExtra("status", 0);
    }

    initViews();
    updateViews();
  }

  private void initViews() {
    wifiWarning = (ImageView) findViewById(R.id.wifi_warning);
    contentView = (TextView) findViewById(R.id.content);
    checkBox = (CheckBox) findViewById(R.id.checkbox);
    Button update = (Button) findViewById(R.id.update);
    Button cancel = (Button) findViewById(R.id.cancel);
    update.setOnClickListener(this);
    cancel.setOnClickListener(this);
  }

  /**
   * Needs updateInfo to be set, since every field shown here comes from it. The Wi-Fi icon is
   * visible only when no Wi-Fi connection is found.
   */
  private void updateViews() {
    wifiWarning.setVisibility(NetworkUtils.isWifiConnected(this) ? View.GONE: View.VISIBLE);
    String size;
    // status 6: the update package has already been downloaded
    if (status == 6) {
      size = getResources().getString(R.string.update_already_download);
    } else {
      size = getResources().getString(R.string.update_size, formatSize(updateInfo.size));
    }
    String content = getResources().getString(R.string.update_content, updateInfo.version,
        size, updateInfo.changeLog);
    contentView.setText(content);
    // The double negation leaves the box checked exactly when notices are enabled for this update
    // number.
    boolean ignore = !UpdateChecker.getInstance(this).isNoticeEnabled(updateInfo.number);
    checkBox.setChecked(!ignore);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.update:
        if (status == 6) {
          UpdateChecker.getInstance(this).installApk();
        } else {
          UpdateChecker.getInstance(this).startDownload(updateInfo);
          Toast.makeText(this, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        }
        finish();
        break;
      case R.id.cancel:
        // Only cancel saves the checkbox; choosing update leaves the stored notice setting
        // unchanged.
        UpdateChecker.getInstance(this).setNoticeEnabled(updateInfo.number, checkBox.isChecked());
        finish();
        break;
    }
  }

  /**
   * Divides bytes by 1024*1024 and keeps two decimals in US format, so 5242880 gives "5.00M"
   * whatever the device locale.
   */
  private String formatSize(long size) {
    return String.format(Locale.US, "%.2fM", size / 1048576f);
  }
}
