/*
 * Receives track calls from other processes through a binder and passes each event and JSON string
 * to the subclass. onBind returns the same binder for every bind, so all clients share one stub.
 */
package com.torsazo.log.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import speech.sdk.Logger;

public abstract class BaseLogService extends Service {
    private final IBinder binder = new ILogService.Stub() {
        @Override
        public void track(String event, String json) throws RemoteException {
            Logger.info("LogSDK", "Track event in service: %s: %s", event, json);
            BaseLogService.this.track(event, json);
        }
    };

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gets the event and JSON as the caller sent them; ClientAnalytics sends an empty string when
     * there are no properties.
     */
    protected abstract void track(@NonNull String event, @Nullable String json);
}
