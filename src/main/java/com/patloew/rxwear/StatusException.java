/*
 * Checked throwable that carries a Status, so a failed status can travel along error paths.
 */
package com.patloew.rxwear;

import com.torsazo.android.common.api.Status;

public class StatusException extends Throwable {

    private final Status status;

    public StatusException(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

}
