/*
 * Reacts to system broadcasts. Time, time zone, locale and a custom sync action call
 * StreamManagerReceiver.syncTimeToWear. Boot starts AdbHubService when ADB is enabled. A Bluetooth
 * state change sends a cancel or a connection-status broadcast. Removal of either of two wearable
 * app packages starts the CheckAwService check.
 */
package com.torsazo.companion.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.stream.StreamManagerReceiver;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

import speech.sdk.AdbSettings;
import speech.sdk.Logger2;
import speech.sdk.NotificationBroadcasts;

public class StartReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Logger2.debug("StartReceiver", "onReceive " + intent);
    String action = intent.getAction();
    if (isTimeChangeAction(action)) {
      StreamManagerReceiver.syncTimeToWear(context);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      startAdbHubIfNeeded(context);
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      // Adapter off sends a cancel; adapter on sends status 0 when the transmission client is not
      // connected and 1 when it is.
      if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        NotificationBroadcasts.sendCancel();
      } else {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
          if (!TransmitionClient.getInstance().isConnected()) {
            NotificationBroadcasts.sendConnectStatus(0, null);
          } else {
            NotificationBroadcasts.sendConnectStatus(1, null);
          }
        }
      }
    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
      Uri data = intent.getData();
      // For a package-removed broadcast, the scheme-specific part of the data URI is the removed
      // package name.
      String removePackage = data.getSchemeSpecificPart();
      if ("com.google.android.wearable.app.cn".equals(removePackage)
              || "com.google.android.wearable.app".equals(removePackage)) {
        CheckAwService.startCheck(context);
      }
    }
  }

  private boolean isTimeChangeAction(String action) {
    return Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
        || Intent.ACTION_LOCALE_CHANGED.equals(action)
        || "com.torsazo.ticwear.action.SYNC_TIME".equals(action);
  }

  private void startAdbHubIfNeeded(Context context) {
    // The service starts only when the ADB setting reads enabled; otherwise boot does nothing
    // here.
    if (AdbSettings.isAdbEnabled(context)) {
      context.startService(new Intent(context, AdbHubService.class));
    }
  }
}
