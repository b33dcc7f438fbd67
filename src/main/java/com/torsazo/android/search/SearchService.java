/*
 * Bound Android service whose binder comes from a new SearchServiceBroker built on this service.
 */
package com.torsazo.android.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import speech.sdk.SearchServiceBroker;

public class SearchService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        SearchServiceBroker broker = new SearchServiceBroker(this);
        return broker.asBinder();
    }
}
