/*
 * Ties one RxJava subscription to one API client connection. On subscribe, it builds a client
 * whose callbacks hold the subscriber, calls connect, and on a successful connection hands the
 * client to the subclass's performWithClient. A suspended or failed connection, or a throw from
 * connect or performWithClient, reaches the subscriber as onError. When the subscriber
 * unsubscribes, a still-connected or still-connecting client gets onUnsubscribe and is then
 * disconnected.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.patloew.rxwear.TorsazoAPIConnectionException;
import com.patloew.rxwear.TorsazoAPIConnectionSuspendedException;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * The abstract base class for requests that need a connected api client.
 *
 * @param <T> the type of the items delivered to the subscriber
 */
public abstract class ConnectedApiOperation<T> extends ConnectedOperation<T> implements Observable.OnSubscribe {
    protected ConnectedApiOperation(@NonNull ClientProvider clientProvider, Long timeout, TimeUnit timeUnit) {
        super(clientProvider, timeout, timeUnit);
    }

    @Override
    public void call(Object subscriber) {
        // The raw OnSubscribe interface hands over an Object, so the cast is unchecked. It relies
        // on this operation being subscribed only by subscribers of T.
        connectAndSubscribe((Subscriber<? super T>) subscriber);
    }

    protected abstract void performWithClient(TorsazoApiClient client, Subscriber<? super T> subscriber);

    public final void connectAndSubscribe(final Subscriber<? super T> subscriber) {
        // The callbacks are built around this subscriber, so every connection outcome below
        // reports to the same subscriber that started the request.
        final TorsazoApiClient client = buildClient(new ConnectionCallbacks(subscriber));
        try {
            client.connect();
        } catch (Throwable th) {
            // A throw from connect is reported, but execution goes on. The unsubscribe hook below
            // is still registered for the client.
            subscriber.onError(th);
        }
        // Disconnect the client once the subscriber unsubscribes
        subscriber.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                // The guard skips onUnsubscribe and disconnect for a client that never connected
                // or has already dropped.
                if (client.isConnected() || client.isConnecting()) {
                    onUnsubscribe(client);
                    client.disconnect();
                }
            }
        }));
    }

    public class ConnectionCallbacks extends ConnectedOperation.BaseCallbacks {
        protected final Subscriber<? super T> subscriber;

        private ConnectionCallbacks(Subscriber<? super T> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void onConnected(Bundle bundle) {
            try {
                // Any exception from the subclass work is routed to onError so it does not escape
                // the connection callback.
                ConnectedApiOperation.this.performWithClient(this.client, this.subscriber);
            } catch (Throwable th) {
                this.subscriber.onError(th);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The suspension cause code is passed through unchanged inside the exception.
            this.subscriber.onError(new TorsazoAPIConnectionSuspendedException(cause));
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            this.subscriber.onError(new TorsazoAPIConnectionException("Error connecting to TorsazoApiClient.", connectionResult));
        }
    }
}
