/*
 * Holds one process-wide API client for the wearable, location, search and cloud-message services.
 * The client is built and connected lazily the first time init runs. A single static instance of
 * this class serves as both the connection callback and the failure listener. After a connection
 * succeeds, the onConnected callback registers for push and configures data sync. destroy
 * disconnects the client and clears it so the next init builds a new one.
 */
package com.torsazo.companion;

import android.content.Context;
import android.os.Bundle;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.internal.PushConfig;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

import speech.sdk.AppContext;
import speech.sdk.CloudMessageService;
import speech.sdk.LocationApi;
import speech.sdk.Logger;
import speech.sdk.SearchApi;
import speech.sdk.WearableApi;

public class TorsazoClient implements TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener {
    private static final String TAG = "TorsazoClient";
    private Context mContext;

    private static TorsazoApiClient torsazoApiClient;
    private static TorsazoClient instance = new TorsazoClient();

    public static void init(Context context) {
        Logger.info(TAG, "init");
        // Only the first call builds and connects the client. Later calls, whatever context they
        // pass, return the existing client and keep the context stored the first time.
        if (torsazoApiClient == null) {
            instance.mContext = context;
            torsazoApiClient = new TorsazoApiClient.Builder(context)
                    .addApi(WearableApi.API)
                    .addApi(LocationApi.API)
                    .addApi(SearchApi.API)
                    .addApi(CloudMessageService.CLOUD_API)
                    .addConnectionCallbacks(instance)
                    .addOnConnectionFailedListener(instance)
                    .build();
            torsazoApiClient.connect();
        }
    }

    public static TorsazoApiClient getInstance() {
        // Uses the application-wide context from AppContext, so callers without a Context can
        // still get the client.
        return getInstance(AppContext.get());
    }

    public static TorsazoApiClient getInstance(Context context) {
        init(context);
        return torsazoApiClient;
    }

    /**
     * After this call the next init or getInstance builds and connects a new client and stores the
     * context it is given.
     */
    public static void destroy() {
        torsazoApiClient.disconnect();
        torsazoApiClient = null;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.error(TAG, "onConnectionSuspended: %s", cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.error(TAG, "onConnectionFailed: %s", result);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.info(TAG, "onConnected()");
        // These steps run on every successful connection, including reconnections. Each time, the
        // client registers for push as an Android phone, enables data sync and applies the
        // connection configuration.
        PushConfig pushConfig = new PushConfig(PushApi.DeviceType.PHONE_ANDROID);
        CloudMessageService.PUSH_API.register(torsazoApiClient, pushConfig);
        WearableApi.DATA_API.setDataSyncEnabled(torsazoApiClient,true);
        ConnectionConfiguration config =
                new ConnectionConfiguration("","",1,5002,true);
        WearableApi.DATA_API.setConnectionConfiguration(torsazoApiClient,config);
    }
}
