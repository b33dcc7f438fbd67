/*
 * Runs as a bound Android service that starts the shared LocationClient on the main looper when
 * created and stops it when destroyed. Each binding client gets a new broker binder. A static
 * registry maps app keys to listener stubs.
 */
package com.torsazo.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import speech.sdk.AppKey;
import speech.sdk.LocationClient;
import speech.sdk.LocationServiceBroker;
import speech.sdk.LocationServiceStub;

public class LocationService extends Service {
    /**
     * The values are weak references, so an entry does not keep its stub alive, and readers must
     * handle a reference that has been cleared.
     */
    private static HashMap<AppKey, WeakReference<LocationServiceStub>>
            callbacks = new HashMap<AppKey, WeakReference<LocationServiceStub>>();
    public static Map<AppKey, WeakReference<LocationServiceStub>> getCallbacks() {
        synchronized (callbacks) {
            return callbacks;
        }
    }

    @Override
    public void onCreate() {
        Log.i("LocationService", "onCreate");
        super.onCreate();
        LocationClient client = LocationClient.getInstance();
        client.start(this, getMainLooper());
    }

    @Override
    public void onDestroy() {
        Log.i("LocationService", "onDestroy");
        LocationClient client = LocationClient.getInstance();
        client.stop();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocationServiceBroker(this).asBinder();
    }
}
