/*
 * URI filter plus handler that DataEventDispatcher calls for each accepted event.
 */
package com.torsazo.watch;

import android.net.Uri;

import speech.sdk.DataEvent;

public interface DataEventTargetReceiver {
    boolean canHandleDataEvent(Uri uri);
    void handleDataEvent(DataEvent event);
}
