/*
 * Builds one Api.Connection per added Api, in descending builder priority, and tracks a single
 * client state across all of them. connect starts every connection, and each connection reports
 * through its own Callbacks. Those Callbacks replay the calls queued for that Api and move the
 * client to CONNECTED only once every connection is up, then notify the registered callbacks. A
 * call passed to setResult runs at once on a connected connection, waits in pendingCalls while the
 * client is connecting, and fails with status 13 while it is disconnected. disconnect, or a
 * connection failure, fails the queued calls.
 */
package com.torsazo.android.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.torsazo.android.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import speech.sdk.TaskLib;

/**
 * Entry point of the phone-watch APIs: holds one connection per added Api, connects them
 * together, and runs each call on its connection, queueing calls made before it is connected.
 */
public class TorsazoApiClient {
    /**
     * connect acts only from DISCONNECTED; Callbacks move CONNECTING to CONNECTED once all
     * connections are up, and a suspension moves CONNECTED back to CONNECTING.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Looper looper;
    /**
     * LinkedHashMap keeps the order of the sorted Api list, so connect and disconnect visit the
     * connections from highest to lowest priority.
     */
    private final Map<Api.Key, Api.Connection> connections = new LinkedHashMap<>();
    /**
     * Calls waiting for their Api's connection, keyed by Api. The map itself is the lock that
     * setResult, failPending and onConnected hold while they read or change it.
     */
    private final Map<Api.Key, List<TaskLib.ApiCallBase>> pendingCalls = new HashMap<>();
    /**
     * Copy-on-write lists let listeners register or unregister while another thread is iterating
     * them during dispatch.
     */
    private final List<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that state written from connection callbacks is seen by isConnected and
     * setResult on other threads; only connect's check-and-set is synchronized.
     */
    private volatile int state = DISCONNECTED;

    private TorsazoApiClient(Context context, Looper looper, List<Api> apis) {
        this.context = context;
        this.looper = looper;
        for (Api api : apis) {
            Callbacks callbacks = new Callbacks(api.getKey());
            connections.put(api.getKey(), api.getBuilder().build(context, looper, callbacks, callbacks));
        }
    }

    public Context getContext() {
        return context;
    }

    public Looper getLooper() {
        return looper;
    }

    public void connect() {
        // Only the step from DISCONNECTED to CONNECTING is locked, so a second connect made while
        // connecting or connected returns without reconnecting.
        synchronized (this) {
            if (state != DISCONNECTED) {
                return;
            }
            state = CONNECTING;
        }
        for (Api.Connection connection : connections.values()) {
            connection.connect();
        }
    }

    public void disconnect() {
        // Queued calls of every Api then fail with ST_CANCELED, code 16, because failPending gets
        // a null key.
        state = DISCONNECTED;
        for (Api.Connection connection : connections.values()) {
            connection.disconnect();
        }
        failPending(null, Status.ST_CANCELED);
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    /**
     * Runs the call on the connection of its Api, at once when that connection is up, else once it
     * connects; the call itself is the PendingResult of its outcome.
     */
    public <T extends TaskLib.ApiCallBase> T setResult(T call) {
        // An Api that was not passed to the Builder has no connection, which is treated as a
        // caller error rather than as a failed result.
        Api.Connection connection = connections.get(call.getKey());
        if (connection == null) {
            throw new IllegalArgumentException("Api " + call.getKey() + " was not added to this client");
        }
        synchronized (pendingCalls) {
            if (!connection.isConnected()) {
                // While the client is disconnected the call fails at once with status 13. While it
                // is connecting the call is queued under its Api, and the list for that key is
                // created on the first such call.
                if (state == DISCONNECTED) {
                    call.fail(new Status(13, "client not connected"));
                    return call;
                }
                List<TaskLib.ApiCallBase> calls = pendingCalls.get(call.getKey());
                if (calls == null) {
                    calls = new ArrayList<>();
                    pendingCalls.put(call.getKey(), calls);
                }
                calls.add(call);
                return call;
            }
        }
        call.run(connection);
        return call;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    /**
     * A null key fails the queued calls of every Api; a non-null key fails only that Api's calls.
     * Keys are compared by identity, and Api.Key keeps Object's equals.
     */
    private void failPending(Api.Key key, Status status) {
        List<TaskLib.ApiCallBase> failed = new ArrayList<>();
        synchronized (pendingCalls) {
            for (Map.Entry<Api.Key, List<TaskLib.ApiCallBase>> entry : pendingCalls.entrySet()) {
                if (key == null || key == entry.getKey()) {
                    failed.addAll(entry.getValue());
                    entry.getValue().clear();
                }
            }
        }
        // Calls are failed after the lock has been released, so their result callbacks do not run
        // while it is held.
        for (TaskLib.ApiCallBase call : failed) {
            call.fail(status);
        }
    }

    /**
     * Receives the events of one connection and turns them into the client's state.
     */
    private class Callbacks implements ConnectionCallbacks, OnConnectionFailedListener {
        private final Api.Key key;

        Callbacks(Api.Key key) {
            this.key = key;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Api.Connection connection = connections.get(key);
            List<TaskLib.ApiCallBase> calls;
            synchronized (pendingCalls) {
                // The Api's queue is taken out under the lock and run outside it, so each queued
                // call runs once here.
                calls = pendingCalls.remove(key);
            }
            if (calls != null) {
                for (TaskLib.ApiCallBase call : calls) {
                    call.run(connection);
                }
            }
            // The client counts as connected only when every connection is. Example: with two
            // Apis, the first onConnected runs its own queue and returns here, and the second one
            // sets CONNECTED.
            for (Api.Connection other : connections.values()) {
                if (!other.isConnected()) {
                    return;
                }
            }
            // Listeners are told only on the move out of CONNECTING, and they receive the hint of
            // the connection that came up last.
            if (state == CONNECTING) {
                state = CONNECTED;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(connectionHint);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Sending the client back to CONNECTING makes new calls on connections that are not up
            // wait in the queue instead of failing.
            if (state == CONNECTED) {
                state = CONNECTING;
            }
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnectionSuspended(cause);
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Only this Api's queued calls fail, with the ConnectionResult's error code. Listeners
            // hear of the first failure only, because later failures find the state already
            // DISCONNECTED.
            failPending(key, new Status(result.getErrorCode()));
            if (state == DISCONNECTED) {
                return;
            }
            state = DISCONNECTED;
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private Looper looper;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
            this.looper = context.getMainLooper();
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public TorsazoApiClient build() {
            List<Api> sorted = new ArrayList<>(apis);
            Collections.sort(sorted, new Comparator<Api>() {
                @Override
                public int compare(Api a, Api b) {
                    // The arguments are swapped so that higher priorities sort first;
                    // Collections.sort is stable, so Apis of equal priority keep the order in
                    // which they were added.
                    return Integer.compare(b.getBuilder().getPriority(), a.getBuilder().getPriority());
                }
            });
            TorsazoApiClient client = new TorsazoApiClient(context, looper, sorted);
            client.connectionCallbacks.addAll(connectionCallbacks);
            client.failedListeners.addAll(failedListeners);
            return client;
        }
    }
}
