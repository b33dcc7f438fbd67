/*
 * Unchecked exception that keeps the integer cause reported when a connection was suspended.
 */
package com.patloew.rxwear;

public class TorsazoAPIConnectionSuspendedException extends RuntimeException {

    private final int errorCause;

    public TorsazoAPIConnectionSuspendedException(int errorCause) {
        super();
        this.errorCause = errorCause;
    }

    public int getErrorCause() {
        return errorCause;
    }

}
