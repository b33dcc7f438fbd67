/*
 * Carries an integer error code and an optional PendingIntent. A result counts as success only for
 * code 0, and it can start a resolution only when it failed and has an intent.
 */
package com.torsazo.android.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Why a TorsazoApiClient could not connect: an error code and, where the user can fix it, an
 * intent that starts the resolution.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int INTERNAL_ERROR = 8;
    public static final int CANCELED = 13;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    /**
     * A resolution attached to a SUCCESS code is ignored, so startResolutionForResult does nothing
     * for a successful result.
     */
    public boolean hasResolution() {
        return errorCode != SUCCESS && resolution != null;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    /**
     * Launches the resolution's IntentSender through the activity, so the outcome returns to
     * onActivityResult with requestCode; without a resolution the call does nothing.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
