/*
 * Holds one process-wide tracker that starts and stops the cloud sync and push trackers together
 * and forwards events to an injected analytics sink. init and release are guarded by a flag so
 * repeated calls do nothing, and track drops events until setAnalytics has supplied a sink.
 */
package com.torsazo.android.track;

import android.content.Context;

import com.torsazo.log.Analytics;
import com.torsazo.log.Properties;

import speech.sdk.CloudSyncTracker;
import speech.sdk.PushTracker;

public class MmsTracker {
    /**
     * 设备类型
     */
    public static enum DeviceType {
        PHONE,
        WATCH
    }

    private volatile static MmsTracker instance;

    private boolean initialized;

    private Analytics analytics;

    private MmsTracker() { }

    /**
     * Double-checked locking on the volatile field creates the instance once, even when several
     * threads call this first.
     */
    public static MmsTracker getInstance() {
        if (instance == null) {
            synchronized (MmsTracker.class) {
                if (instance == null) {
                    instance = new MmsTracker();
                }
            }
        }
        return instance;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void init(Context context) {
        if (initialized) return;

        CloudSyncTracker.getInstance().init(context);
        PushTracker.getInstance().init(context);

        initialized = true;
    }

    public void release() {
        if (!initialized) return;
        initialized = false;
        CloudSyncTracker.getInstance().release();
        PushTracker.getInstance().release();
    }

    public void track(String eventId, Properties properties) {
        if (analytics != null) {
            analytics.track(eventId, properties);
        }
    }
}
