/*
 * Offers a static entry point for tracking. It checks event names and property keys, then passes
 * calls to a replaceable Tracker held in one static field. The default tracker is set up with
 * init. It routes events to ClientAnalytics, which reaches a log service through LogServiceClient,
 * and tags each event with the app's package name, app key, version name and debug flag. init must
 * run on the default tracker before track, or track fails its not-null check.
 */
package com.torsazo.log;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.annotation.PublicApi;
import com.torsazo.log.ipc.ClientAnalytics;
import com.torsazo.log.ipc.ILogService;

import java.util.regex.Pattern;

import speech.sdk.AppContext;
import speech.sdk.ServiceClient;
import speech.sdk.Strings;

/**
 * Entrance of tracking user actions.
 */
@PublicApi(1)
public class TorsazoTrack {
    /**
     * Compiled once and shared by every validity check on event names and property keys.
     */
    private static final Pattern EVENT_KEY_VALID_PATTERN = Pattern.compile(CommonLogConstants.VALID_KEY_OR_EVENT);

    /**
     * All static calls go to whatever tracker is stored here at the moment of the call.
     */
    private static Tracker sTracker = new DefaultTracker();

    /**
     * Replaces the tracker for all later calls. State from an earlier init stays with the old
     * tracker, so the new one needs its own init.
     */
    public static void setTracker(@NonNull Tracker tracker) {

        Strings.checkNotNull(tracker);
        sTracker = tracker;
    }

    /**
     * Both arguments are checked here before the current tracker sees them.
     */
    public static void init(@NonNull Context context, @NonNull String appKey) {

        Strings.checkNotNull(context);
        Strings.checkNotNull(appKey);
        sTracker.init(context, appKey);
    }

    public static void setDebug(boolean debug) {

        sTracker.setDebug(debug);
    }

    public static void track(@NonNull String event) {

        track(event, null);
    }

    /**
     * Validation happens before delegation, so a custom Tracker also never receives an invalid
     * name or key.
     */
    public static void track(@NonNull String event, @Nullable Properties properties) {

        Strings.checkNotNull(event);
        checkValidity(event, properties);
        sTracker.track(event, properties);
    }

    /**
     * matches() needs the whole string to fit the pattern, not just part of it. The first key that
     * fails throws, and a null properties map skips the key check.
     */
    private static void checkValidity(@NonNull String event, @Nullable Properties properties) {

        if (!EVENT_KEY_VALID_PATTERN.matcher(event).matches()) {
            throw new IllegalArgumentException("Event " + event + " is not valid, only word and _ are allowed");
        }

        if (properties != null) {
            for (String key : properties.keySet()) {
                if (!EVENT_KEY_VALID_PATTERN.matcher(key).matches()) {
                    throw new IllegalArgumentException("Properties key " + key + " is not valid, only word and _ are allowed");
                }
            }
        }
    }

    /**
     * Interface of tracker.
     */
    @PublicApi(1)
    public interface Tracker {
        /**
         * Initialize tracker with given application context and app key.
         */
        void init(@NonNull Context context, @NonNull String appKey);

        /**
         * Set whether tracker is debug mode or not.
         */
        void setDebug(boolean debug);

        /**
         * Track user action.
         *
         * @param event      name of the event
         * @param properties properties of the event
         */
        void track(@NonNull String event, @Nullable Properties properties);
    }

    /**
     * Stores the analytics sink and app metadata from init and the debug flag from setDebug, and
     * adds all four to each tracked event.
     */
    static final class DefaultTracker implements Tracker {
        private Analytics analytics;
        private String appKey;
        private boolean isDebugMode = false;
        private String packageName;
        private String versionName;

        private DefaultTracker() {
        }

        @Override
        public void init(@NonNull Context context, @NonNull String appKey) {

            // The factory tells ClientAnalytics to reach the log service through a
            // LogServiceClient made for the given context.
            ClientAnalytics clientAnalytics = ClientAnalytics.with(context);
            clientAnalytics.setServiceClientFactory(new ClientAnalytics.ServiceClientFactory() {
                @Override
                @NonNull
                public ServiceClient<ILogService> create(@NonNull Context context) {
                    return new LogServiceClient(context);
                }
            });

            analytics = clientAnalytics;
            packageName = context.getPackageName();
            versionName = AppContext.getVersionName(context);
            this.appKey = appKey;
        }

        @Override
        public void track(@NonNull String event, @Nullable Properties properties) {

            // Fails here if track is called before init, since analytics is only assigned in init.
            Strings.checkNotNull(analytics, "TorsazoTrack not init.");

            // Works on a copy, so the caller's Properties is not changed by the metadata keys
            // added below.
            Properties props = new Properties();
            if(properties != null){
                props.putAll(properties);
            }

            props.put(CommonLogConstants.Key.INT_PACKAGE_NAME, packageName);
            props.put(CommonLogConstants.Key.INT_APP_KEY, appKey);
            props.put(CommonLogConstants.Key.INT_VERSION_NAME, versionName);
            // Reads the flag at track time, so setDebug takes effect on the next event whether it
            // was called before or after init.
            props.put(CommonLogConstants.Key.INT_DEBUG_MODE, isDebugMode);

            analytics.track(event, props);
        }

        @Override
        public void setDebug(boolean isDebugMode) {

            this.isDebugMode = isDebugMode;
        }
    }

    /**
     * Binds to the log service with the intent from getServiceIntent and turns the returned binder
     * into an ILogService proxy.
     */
    static class LogServiceClient extends ServiceClient<ILogService> {
        private LogServiceClient(Context context) {
            super(context, "");
        }

        @Override
        public Intent getServiceIntent() {
            return new Intent("");
        }

        @Override
        protected ILogService asInterface(IBinder binder) {
            // Stub.asInterface is the generated AIDL helper that wraps a remote binder or returns
            // a local implementation.
            return ILogService.Stub.asInterface(binder);
        }
    }
}
