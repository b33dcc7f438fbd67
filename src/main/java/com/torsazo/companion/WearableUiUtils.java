package com.torsazo.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.account.googlefit.GoogleFitAccountActivity;

/**
 * The screen helpers as the profile and health screens call them (login comes from
 * TicwearUiUtils), with the data authorization screen.
 */
public class WearableUiUtils extends TicwearUiUtils {

    /** Data authorization: binding the account's health data to Google Fit. */
    public static void startAuthActivity(Context context) {
        Intent intent = new Intent(context, GoogleFitAccountActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isWearableDeviceConnected() {
        return isDeviceConnnected();
    }
}
