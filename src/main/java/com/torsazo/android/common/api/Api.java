package com.torsazo.android.common.api;

import android.content.Context;
import android.os.Looper;

/**
 * Describes one API a TorsazoApiClient can use: the key that names it and the builder that makes
 * its connection to the service behind it.
 */
public class Api<C extends Api.Connection> {
    private final Builder<C> builder;
    private final Key<C> key;

    public Api(Builder<C> builder, Key<C> key) {
        this.builder = builder;
        this.key = key;
    }

    public Builder<C> getBuilder() {
        return builder;
    }

    public Key<C> getKey() {
        return key;
    }

    /**
     * A client-side connection to one service; it reports to the callbacks it was built with.
     */
    public interface Connection {
        void connect();

        void disconnect();

        boolean isConnected();
    }

    public abstract static class Builder<C extends Connection> {
        public abstract C build(Context context, Looper looper,
                TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
                TorsazoApiClient.OnConnectionFailedListener connectionFailedListener);

        /**
         * Connections of higher priority are connected first.
         */
        public abstract int getPriority();
    }

    public static final class Key<C extends Connection> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
