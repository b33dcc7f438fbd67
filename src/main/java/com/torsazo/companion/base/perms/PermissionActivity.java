/*
 * Launches the shared permission request screen and supplies the rationale dialog it shows. From
 * an activity the screen is started for a result under the caller's request code; from any other
 * context it is started in a new task. Each way of closing the dialog maps onto the DialogResult
 * callback passed in by the base class.
 */
package com.torsazo.companion.base.perms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.torsazo.wear.permission.PermissionRequestActivity;

import speech.sdk.ConfirmDialog;
import com.torsazo.companion.R;

public class PermissionActivity extends PermissionRequestActivity {


  public static void startPermissionForResult(@NonNull Activity context, int requestCode,
      @NonNull final String[] permissions, @NonNull String title, @NonNull String rational) {
    Intent intent = new Intent(context, PermissionActivity.class);
    intent = fillIntent(intent, permissions, title, rational);
    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    context.startActivityForResult(intent, requestCode);
  }

  public static void startPermission(@NonNull Context context, @NonNull String[] permissions,
      @NonNull String title, @NonNull String rational) {
    Intent intent = new Intent(context, PermissionActivity.class);
    intent = fillIntent(intent, permissions, title, rational);
    // A non-activity context cannot start an activity without a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public void showRationaleDialog(boolean rationalOnly, String rationale,
      @NonNull final DialogResult result) {

    final ConfirmDialog dialog = new ConfirmDialog(this);
    dialog.setMessage((CharSequence) rationale);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);

    // Either way the right-hand button calls result.onPositive. Only its label changes: OK for a
    // plain rationale, or the settings text when the user must go to settings.
    if (rationalOnly) {
      dialog.setButtons(getString(R.string.perm_cancel), getString(R.string.perm_ok));
    } else {
      dialog.setButtons(getString(R.string.perm_cancel),
          getString(R.string.main_permission_settings));
    }

    // Both buttons dismiss the dialog before reporting, so it does not stay on screen after the
    // callback.
    dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
      @Override
      public void onSubmit() {
        dialog.dismiss();
        result.onPositive();
      }

      @Override
      public void onCancel() {
        dialog.dismiss();
        result.onNegative();
      }
    });

    // Back press and outside touch, both enabled above, also report onNegative. Only the submit
    // button leads to onPositive.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        dialog.dismiss();
        result.onNegative();
      }
    });

    dialog.show();
  }

}
