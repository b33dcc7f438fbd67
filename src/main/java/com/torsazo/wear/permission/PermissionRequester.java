/*
 * Finds which of the given permissions the activity still lacks, then reports that all are
 * granted, asks the system for the missing ones directly, or first shows a rationale dialog. The
 * optional callback learns which path was taken through a RequestAction code. It never receives
 * the grant results of the system request itself.
 */
package com.torsazo.wear.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.wear.app.PermissionCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import ticwear.design.app.TicwearDialogs;

public class PermissionRequester {

  /**
   * With SOURCE retention the annotation only guides compile-time checks, and callbacks receive
   * plain ints.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface RequestAction {
    int CANCEL = 0;
    int POSITIVE = 1;
    int NEGATIVE = 2;
    int GRANTED = 3;
  }

  public interface RequestResult {
    void onPermissionsRequested(int requestCode,
        @RequestAction int action);
  }

  public static void request(@NonNull final Activity activity, @NonNull String[] permissions,
      final int requestCode, @Nullable String rationaleMessage,
      @Nullable final RequestResult requestResult) {
    // An empty array returns without calling the callback, unlike the all-granted case, which
    // reports GRANTED.
    if (permissions.length == 0) {
      return;
    }
    boolean hasRationale = false;
    boolean hasAllGranted = true;
    List<String> permissionList = new ArrayList<>(permissions.length);
    for (String permission : permissions) {
      // Only ungranted permissions are collected, and a duplicate in the input stays duplicated.
      if (PermissionCompat.checkSelfPermission(activity, permission)
          != PackageManager.PERMISSION_GRANTED) {
        // For at least one permission, if need show rationale no matter whether should show
        // rationale for other permissions.
        if (PermissionCompat.shouldShowRequestPermissionRationale(activity, permission)) {
          hasRationale = true;
        }
        permissionList.add(permission);
        hasAllGranted = false;
      }
    }
    // With three permissions given and one missing, a one-element array is later requested.
    final String[] unGrantedPermissions = new String[permissionList.size()];
    permissionList.toArray(unGrantedPermissions);
    if (hasAllGranted) {
      if (requestResult != null) {
        requestResult.onPermissionsRequested(requestCode, RequestAction.GRANTED);
      }
    } else {
      // The dialog needs both a rationale flag and a non-empty message. A null or empty message
      // falls through to the direct request.
      if (hasRationale && !TextUtils.isEmpty(rationaleMessage)) {
        // If has rationale, we show a dialog to explain.
        TicwearDialogs
            .permissionRequestDialog(activity, rationaleMessage,
                new Runnable() {
                  @Override
                  public void run() {
                    // The system request is issued before POSITIVE is reported, so the callback
                    // runs while that request is pending.
                    PermissionCompat.requestPermissions(activity, unGrantedPermissions,
                        requestCode);
                    if (requestResult != null) {
                      requestResult.onPermissionsRequested(requestCode, RequestAction.POSITIVE);
                    }
                  }
                },
                new Runnable() {
                  @Override
                  public void run() {
                    if (requestResult != null) {
                      requestResult.onPermissionsRequested(requestCode, RequestAction.NEGATIVE);
                    }
                  }
                }, new Runnable() {
                  @Override
                  public void run() {
                    if (requestResult != null) {
                      requestResult.onPermissionsRequested(requestCode, RequestAction.CANCEL);
                    }
                  }
                })
            .show();
      } else {
        // The callback is not invoked on this path.
        PermissionCompat.requestPermissions(activity, unGrantedPermissions, requestCode);
      }
    }
  }
}
