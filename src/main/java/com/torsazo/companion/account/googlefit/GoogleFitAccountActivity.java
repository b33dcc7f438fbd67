/*
 * Shows whether a Google Fit account is linked and offers one button that links or unlinks it.
 * Each resume re-reads the link state from the GoogleFitManager singleton into isBound, then
 * restyles the button and texts to match, so a click acts on the state from the last refresh.
 * Linking shows a loading dialog, registers a listener and then asks the manager to bind. That
 * listener refreshes the state and hides the dialog on both success and failure.
 */
package com.torsazo.companion.account.googlefit;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsazo.companion.R;

import mms.GoogleFitManager;
import mms.LoadingDialog;

public class GoogleFitAccountActivity extends FragmentActivity {
  /**
   * Cached copy of the manager's bound flag, set only by checkBindState; it decides whether a
   * button click links or unlinks.
   */
  private boolean isBound;
  private TextView subTitleView;
  private TextView contentView;
  private Button actionButton;

  private LoadingDialog loadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_google_account);
    if (getActionBar() != null) {
      getActionBar().setTitle(R.string.google_fit_title);
    }

    initViews();
  }

  @Override
  protected void onResume() {
    super.onResume();

    refreshState();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Dismisses a dialog that is still up when the screen leaves the foreground, for example while
    // a bind is pending.
    hideLoading();
  }

  private void initViews() {
    loadingDialog = new LoadingDialog(this);
    loadingDialog.setMessage((CharSequence) " ");

    subTitleView = (TextView) findViewById(R.id.sub_title);
    contentView = (TextView) findViewById(R.id.content);

    actionButton = (Button) findViewById(R.id.start_btn);
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isBound) {
          unbindAccount();
        } else {
          bindAccount();
        }
      }
    });
  }

  private void refreshState() {
    checkBindState();
  }

  private void checkBindState() {
    isBound = GoogleFitManager.getInstance().isBound();

    if (isBound) {
      showUnbindState();
    } else {
      showBindState();
    }
  }

  private void showLoading() {
    if (loadingDialog != null) {
      loadingDialog.show();
    }
  }

  private void hideLoading() {
    if (null != loadingDialog && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  private void bindAccount() {
    showLoading();
    // The listener is added before bind starts, and a fresh one is added on every click of the
    // link button.
    GoogleFitManager.getInstance().addListener(new GoogleFitManager.GoogleFitListener() {
      @Override
      public void onSuccess() {
        // Callbacks may arrive after the activity is destroyed; touching its views is then
        // skipped.
        if (isDestroyed()) {
          return;
        }
        refreshState();
        hideLoading();
      }

      @Override
      public void onFailure() {
        if (isDestroyed()) {
          return;
        }
        // A failed bind still re-reads the state, so the button matches whatever the manager now
        // reports.
        refreshState();
        hideLoading();
      }
    });
    GoogleFitManager.getInstance().bind(this);
  }

  private void showUnbindState() {
    actionButton.setText(R.string.google_fit_unbind_btn);
    actionButton.setBackgroundResource(R.drawable.unbind_google_fit_selector);
    actionButton.setTextColor(getResources().getColor(R.color.gray_text_unbind));
    subTitleView.setText(R.string.google_fit_unbind_sub_title);
    contentView.setText(R.string.google_fit_unbind_content);
  }

  private void showBindState() {
    actionButton.setText(R.string.google_fit_bind_btn);
    actionButton.setBackgroundResource(R.drawable.bind_google_fit_selector);
    actionButton.setTextColor(getResources().getColor(R.color.white));
    subTitleView.setText(R.string.google_fit_bind_sub_title);
    contentView.setText(R.string.google_fit_bind_content);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void unbindAccount() {
    GoogleFitManager.getInstance().unbind(this);
    // Re-reads the state right after the unbind call, with no loading dialog and no listener.
    refreshState();
  }
}
