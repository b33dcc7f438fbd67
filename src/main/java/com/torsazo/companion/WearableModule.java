package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torsazo.android.wearable.WearableService;

/**
 * The app's wearable module: the HTTP request queue the app's features share, and the data-layer
 * service that the app hosts.
 */
public class WearableModule {
    private static WearableModule instance;
    private static RequestQueue requestQueue;

    public static synchronized WearableModule getInstance() {
        if (instance == null) {
            instance = new WearableModule();
        }
        return instance;
    }

    public static synchronized RequestQueue getAppRequestQueue() {
        return requestQueue;
    }

    /** In the process that hosts the data layer (startService), the wearable service starts. */
    public void initApp(Context context, boolean startService) {
        synchronized (WearableModule.class) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
        if (startService) {
            context.startService(new Intent(context, WearableService.class));
        }
    }
}
