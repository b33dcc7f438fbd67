/*
 * A FrameLayout that, once its own XML has been inflated, adds the toast layout as extra children
 * and looks up the connected and disconnected text views.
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

import com.torsazo.companion.R;

public class ConnectionToastView extends FrameLayout {

  private TextView connectedText;
  private TextView disconnectedText;

  public ConnectionToastView(@NonNull Context context) {
    super(context);
  }

  public ConnectionToastView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public ConnectionToastView(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // This happens in onFinishInflate rather than in a constructor, so the added content is placed
    // after any children declared inside this view in XML.
    LayoutInflater.from(getContext()).inflate(R.layout.watch_connection_toast, this, true);
    bindViews();
  }

  private void bindViews() {
    // getRootView returns the top of the view hierarchy this view belongs to, so the lookups
    // search the whole tree and not just this view.
    View view = getRootView();
    connectedText = (TextView) view.findViewById(R.id.layout_ble_connect);
    disconnectedText = (TextView) view.findViewById(R.id.layout_ble_disconnect);
  }

}
