package com.torsazo.android.common.api;

import java.util.concurrent.TimeUnit;

/**
 * The result of an API call that is not ready yet: wait for it with await (not on the main
 * thread) or get it through a ResultCallback.
 */
public interface PendingResult<R extends Result> {
    R await();

    R await(long time, TimeUnit unit);

    void cancel();

    boolean isCanceled();

    void setResultCallback(ResultCallback<R> callback);

    /**
     * The callback gets a failed result (status 15) when none came within the time.
     */
    void setResultCallback(ResultCallback<R> callback, long time, TimeUnit unit);
}
