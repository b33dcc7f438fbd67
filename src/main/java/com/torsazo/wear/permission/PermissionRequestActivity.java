/*
 * Runs one permission round for a caller that starts a concrete subclass for a result, with an
 * intent filled by fillIntent; the subclass only has to draw the dialogs. onCreate copies the
 * permissions, title and rationale into fields, then either finishes at once or asks, showing the
 * rationale dialog first when one is wanted. The system's answer arrives in
 * onRequestPermissionsResult, which finishes or offers the settings page, and the return from
 * settings arrives in onActivityResult. Each outcome goes through finishWith, which sets the
 * result code before finishing.
 */
package com.torsazo.wear.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * A window-less screen that asks for the permissions of its intent (see fillIntent) and finishes
 * with RESULT_OK once all are granted, RESULT_CANCELED otherwise. When the system wants a
 * rationale, the rationale is shown first; when the user has refused for good, the title message
 * offers the app's settings page.
 */
public abstract class PermissionRequestActivity extends AppCompatActivity {
    /**
     * Keys written by fillIntent and read back in onCreate; both sides must use the same ones.
     */
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_RATIONAL = "rational";
    /**
     * Distinct codes for the system permission dialog and the settings page; onActivityResult acts
     * only on REQUEST_SETTINGS.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_SETTINGS = 2;

    /**
     * Set from the intent in onCreate and read by every later callback, so onCreate must have run
     * first.
     */
    private String[] permissions;
    private String title;
    private String rational;

    /** The user's answer to a dialog of showRationaleDialog. */
    public interface DialogResult {
        void onPositive();

        void onNegative();
    }

    /**
     * Returns the same intent with the three extras added, so calls can be chained; all the
     * permissions are asked for in one system request.
     */
    public static Intent fillIntent(Intent intent, String[] permissions, String title,
                                    String rational) {
        return intent.putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_RATIONAL, rational);
    }

    /**
     * With rationalOnly the positive answer asks the system again; otherwise it opens the app's
     * settings, where the permissions can still be granted.
     */
    public abstract void showRationaleDialog(boolean rationalOnly, String rationale,
                                             @NonNull DialogResult result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        title = intent.getStringExtra(EXTRA_TITLE);
        rational = intent.getStringExtra(EXTRA_RATIONAL);
        // The null test comes first, so allGranted never walks a null array. With nothing to ask,
        // or everything already granted, the screen ends with RESULT_OK and shows nothing.
        if (permissions == null || allGranted()) {
            finishWith(RESULT_OK);
        } else if (savedInstanceState == null) {
            // If any one permission wants a rationale, the rationale is shown before the system
            // dialog; a negative answer cancels without asking.
            if (shouldShowRationale()) {
                showRationaleDialog(true, rational, new DialogResult() {
                    @Override
                    public void onPositive() {
                        requestPermissions();
                    }

                    @Override
                    public void onNegative() {
                        finishWith(RESULT_CANCELED);
                    }
                });
            } else {
                requestPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant state is read again instead of being taken from grantResults, so the whole set
        // is judged.
        if (allGranted()) {
            finishWith(RESULT_OK);
        } else if (shouldShowRationale()) {
            finishWith(RESULT_CANCELED);
        } else {
            // "Don't ask again": only the settings page can grant them now.
            showRationaleDialog(false, title, new DialogResult() {
                @Override
                public void onPositive() {
                    // Opens the details page for this package; its return arrives in
                    // onActivityResult under REQUEST_SETTINGS.
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)), REQUEST_SETTINGS);
                }

                @Override
                public void onNegative() {
                    finishWith(RESULT_CANCELED);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            // The settings page's own result code is not consulted; the permission state decides,
            // so granting there gives RESULT_OK.
            finishWith(allGranted() ? RESULT_OK : RESULT_CANCELED);
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    /**
     * Stops at the first permission that is not granted; an empty array counts as all granted.
     */
    private boolean allGranted() {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as one permission wants a rationale.
     */
    private boolean shouldShowRationale() {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    private void finishWith(int resultCode) {
        // The result is set before finish so that it reaches the caller.
        setResult(resultCode);
        finish();
    }
}
