/*
 * Shows a paired watch's name plus one of three status panels: nearby with battery, cloud sync, or
 * disconnected. Callers pass either a WatchNode or a state with a battery level, on the main
 * thread, and updateConnectionState shows exactly one panel and hides the other two.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsazo.android.common.ui.widget.BatteryIconView;
import com.torsazo.companion.wear.WearPairingPool;

import com.torsazo.companion.R;
import speech.sdk.Logger;
import speech.sdk.WatchNode;

/**
 * To display the wear device's name and status which is used in device card.
 */
public class DeviceWatchCardView extends FrameLayout {

  private View connectedNearbyLayout;
  private View disconnectedLayout;
  private View cloudSyncLayout;
  private BatteryIconView batteryIcon;
  private TextView batteryLevelText;
  private TextView deviceNameView;


  public DeviceWatchCardView(@NonNull Context context) {
    super(context);
    initViews();
  }

  public DeviceWatchCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public DeviceWatchCardView(@NonNull Context context, @Nullable AttributeSet attrs,
                              int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    // Attaching to this view means the returned view is this view, so the lookups search the
    // card's own children.
    View contentView = LayoutInflater.from(getContext())
        .inflate(R.layout.wear_device_card_layout, this, true);

    connectedNearbyLayout = contentView.findViewById(R.id.layout_ble_connect);
    disconnectedLayout = contentView.findViewById(R.id.layout_disconnect);
    cloudSyncLayout = contentView.findViewById(R.id.cloud_sync_view);

    batteryIcon = (BatteryIconView) contentView.findViewById(R.id.battery_icon);
    batteryLevelText = (TextView) contentView.findViewById(R.id.battery_level);

    deviceNameView = (TextView) contentView.findViewById(R.id.device_name);
  }

  @MainThread
  public void updateWithStatus(@NonNull WatchNode watchNode) {
    // Only the connection state and battery level are read from the node; the name is set
    // separately through setDeviceName.
    updateConnectionState(watchNode.connectionState, watchNode.batteryLevel);
  }

  @MainThread
  public void updateConnectionState(@NonNull WearPairingPool.ConnectionState connectionState,
      int batteryLevel) {
    Logger.log("Wearable.DeviceView", "the connecttion status is: " + connectionState + "  the battery level is: " +
    batteryLevel);
    // Calling equals on the constant means a null state does not throw; a null state falls through
    // to the disconnected branch.
    if (WearPairingPool.ConnectionState.ConnectedNearby.equals(connectionState)) {
      cloudSyncLayout.setVisibility(View.GONE);
      connectedNearbyLayout.setVisibility(View.VISIBLE);
      disconnectedLayout.setVisibility(View.GONE);
      // A level of -1 or below means unknown, so the nearby panel is shown but the text and icon
      // keep their earlier values; for example, -1 leaves the last level on screen.
      if (batteryLevel > -1) {
        // The level is passed as the format argument of the battery string resource.
        batteryLevelText.setText(
            getContext().getString(R.string.main_battery_level, batteryLevel));
        batteryIcon.setBattery(batteryLevel);
      }
    } else if (WearPairingPool.ConnectionState.ConnectedCloud.equals(connectionState)) {
      // This branch does not touch the battery views, so they keep whatever they last showed.
      cloudSyncLayout.setVisibility(View.VISIBLE);
      connectedNearbyLayout.setVisibility(View.GONE);
      disconnectedLayout.setVisibility(View.GONE);
    } else {
      // Any other state, including null, shows only the disconnected panel.
      cloudSyncLayout.setVisibility(View.GONE);
      connectedNearbyLayout.setVisibility(View.GONE);
      disconnectedLayout.setVisibility(View.VISIBLE);
    }
  }

  @MainThread
  public void setDeviceName(String deviceName) {
    // A null name shows empty text, since TextView treats null as an empty string.
    deviceNameView.setText(deviceName);
  }
}
