/*
 * Unchecked exception that pairs a message with the ConnectionResult from a failed connection
 * attempt, so callers can inspect it.
 */
package com.patloew.rxwear;

import com.torsazo.android.common.ConnectionResult;

public class TorsazoAPIConnectionException extends RuntimeException {

    private final ConnectionResult connectionResult;

    public TorsazoAPIConnectionException(String message, ConnectionResult connectionResult) {
        super(message);
        this.connectionResult = connectionResult;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    /**
     * True only when a result is present and it reports a resolution; a null result gives false.
     */
    public boolean wasResolutionUnsuccessful() {
        return connectionResult != null && connectionResult.hasResolution();
    }

}
