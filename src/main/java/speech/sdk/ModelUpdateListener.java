/*
 * Start and cancel hooks for a model update job, called on the main thread.
 */
package speech.sdk;

import android.support.annotation.MainThread;

public interface ModelUpdateListener {

    @MainThread
    void start();

    @MainThread
    void cancel();
}
