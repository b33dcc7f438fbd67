package com.torsazo.companion;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import speech.sdk.Logger2;
import speech.sdk.ModuleInitializer;
import speech.sdk.OldTracker;
import speech.sdk.PhoneAnalytics;
import speech.sdk.SpeechClient;

/**
 * Process-wide start-up of the main process, bound to the application context: the notification
 * intent of the foreground notifications, the old tracker, the Volley queue, the speech client, and
 * the work of the first screen (the API client and the notification listener's rebind).
 */
public class AppInitializer {
    private static final String TAG = "AppInitializer";
    public static final String ACTION_TRIGGER_NSERVICE = "com.torsazo.companion.ACTION_TRIGGER_NSERVICE";
    /** The notification listener service (com.torsazo.stream.NCService, which hands on to NService). */
    private static final String NSERVICE = "com.torsazo.stream.NCService";
    /** Time the system is given to bind the notification listener again after its toggle. */
    private static final long TRIGGER_NSERVICE_DELAY = 3000;

    public enum Platform {
        TICWEAR
    }

    @SuppressLint("StaticFieldLeak")
    private static AppInitializer instance;
    /** OldTracker.init throws on a second call, so it runs once per process. */
    private static boolean sOldTrackerReady;

    private final Context context;
    private Intent notificationIntent;
    private volatile boolean triggeringNService;
    public RequestQueue appRequestQueue;

    private AppInitializer(Context context) {
        this.context = context;
    }

    /** A new Application (a new process) gets a new instance. */
    public static synchronized AppInitializer getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new AppInitializer(app);
        }
        return instance;
    }

    public void setNotificationIntent(Intent intent) {
        notificationIntent = intent;
    }

    public Intent getNotificationIntent() {
        return notificationIntent;
    }

    public void initOldTracker() {
        synchronized (AppInitializer.class) {
            if (!sOldTrackerReady) {
                OldTracker.init(PhoneAnalytics.getInstance(context));
                sOldTrackerReady = true;
            }
        }
    }

    public void initVolley() {
        if (appRequestQueue == null) {
            appRequestQueue = Volley.newRequestQueue(context);
        }
    }

    public void initSpeechClient(boolean isForMixRecognizer, boolean isForDetection) {
        SpeechClient.getInstance().init(context, getAppkey(), isForMixRecognizer, isForDetection);
    }

    public String getAppkey() {
        return AppConfig.APP_KEY;
    }

    /**
     * Start-up of the first screen: connects the process-wide API client, starts the operation
     * module and makes the system bind the notification listener again. When the rebind time is
     * over, the local broadcast ACTION_TRIGGER_NSERVICE tells the screens to look at
     * NService.sBinded.
     */
    public void onCreate(Platform platform) {
        Logger2.info(TAG, "onCreate " + platform);
        TorsazoClient.init(context);
        // The operation module (banners and pop-up ads) must be up before the main screen builds
        // its views, which load the pop-up ads.
        ModuleInitializer.init();
        triggerNService();
    }

    boolean isTriggeringNService() {
        return triggeringNService;
    }

    private void triggerNService() {
        if (triggeringNService) {
            return;
        }
        triggeringNService = true;
        PackageManager pm = context.getPackageManager();
        ComponentName service = new ComponentName(context, NSERVICE);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                triggeringNService = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent(ACTION_TRIGGER_NSERVICE));
            }
        }, TRIGGER_NSERVICE_DELAY);
    }

    /** The home screen is left: requests still queued would answer a screen that is gone. */
    public void appExit() {
        if (appRequestQueue != null) {
            appRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
