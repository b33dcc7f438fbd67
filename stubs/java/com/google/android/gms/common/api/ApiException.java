// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException (not served).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
    }
}
