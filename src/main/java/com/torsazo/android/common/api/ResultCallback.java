package com.torsazo.android.common.api;

/**
 * Receives the result of a PendingResult on the client's looper.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
