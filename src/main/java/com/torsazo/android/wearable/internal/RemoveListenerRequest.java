/*
 * Carries only the listener to unregister, with no filters; toString prints that listener through
 * its own toString.
 */
package com.torsazo.android.wearable.internal;

import speech.sdk.EventListener;

/**
 * Unregisters a listener binder added with an AddListenerRequest.
 */
public class RemoveListenerRequest {
    public final EventListener listener;

    public RemoveListenerRequest(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "RemoveListenerRequest[listener=" + listener + "]";
    }
}
