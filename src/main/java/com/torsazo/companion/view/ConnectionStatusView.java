/*
 * Inflates a connection status layout into this FrameLayout and keeps references to its connected,
 * disconnected and cloud-sync panels, battery widgets and toast. Taps on the toast are forwarded
 * to the ToastClickListener held in a field, if one is set.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsazo.android.common.ui.widget.BatteryIconView;

import com.torsazo.companion.R;

public class ConnectionStatusView extends FrameLayout {

  private View layoutBleConnect;
  private View layoutBleDisconnect;
  private View cloudSyncView;
  private BatteryIconView batteryIcon;
  private TextView batteryLevelText;
  private ConnectionToastView toastView;
  private ToastClickListener toastClickListener;

  public ConnectionStatusView(@NonNull Context context) {
    super(context);
    initViews();
  }

  public ConnectionStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ConnectionStatusView(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    // Passing this view as root with attachToRoot true adds the layout's content as children here
    // and returns this view itself, so the lookups below search this view's own subtree.
    View contentView = LayoutInflater.from(getContext())
        .inflate(R.layout.wear_connect_status_view, this, true);

    layoutBleConnect = contentView.findViewById(R.id.layout_ble_connect);
    layoutBleDisconnect = contentView.findViewById(R.id.layout_ble_disconnect);
    cloudSyncView = contentView.findViewById(R.id.cloud_sync_view);

    // These casts throw ClassCastException if the layout gives these ids to views of another type.
    batteryIcon = (BatteryIconView) contentView.findViewById(R.id.battery_icon);
    batteryLevelText = (TextView) contentView.findViewById(R.id.battery_level);

    // The layout must contain a toast with this id; if it is missing, findViewById returns null
    // and the listener call below throws.
    toastView = (ConnectionToastView) contentView.findViewById(R.id.toast);
    toastView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click with no registered listener is ignored.
        if (toastClickListener == null) {
          return;
        }
        toastClickListener.onToastClicked();
      }
    });
  }

  /**
   * Called when the toast is tapped, on the thread that dispatches the click, which is the main
   * thread.
   */
  public interface ToastClickListener {
    public void onToastClicked();
  }

}
