package com.torsazo.android.wearable.internal;

import android.content.IntentFilter;

import speech.sdk.EventListener;

/**
 * Registers a listener binder for the events that match its filters (all when none).
 */
public class AddListenerRequest {
    public final EventListener listener;
    public final IntentFilter[] filters;

    public AddListenerRequest(EventListener listener, IntentFilter[] filters) {
        this.listener = listener;
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "AddListenerRequest[listener=" + listener + ", filters=" + (filters == null ? 0 : filters.length) + "]";
    }
}
