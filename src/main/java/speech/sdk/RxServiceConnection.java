/*
 * Wraps bindService in an Rx Observable: each subscription binds on its own, the ServiceConnection
 * callbacks become Connected and Disconnected events, and unsubscribing unbinds. The stream never
 * completes by itself.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * A service binding as a stream of events: Connected with the binder, Disconnected when the
 * service goes; unsubscribing unbinds.
 */
public class RxServiceConnection {

    /**
     * Common type of Connected and Disconnected, so both travel in one stream.
     */
    public static class Event {
    }

    public static class Connected extends Event {
        public final ComponentName name;
        public final IBinder binder;

        Connected(ComponentName name, IBinder binder) {
            this.name = name;
            this.binder = binder;
        }
    }

    public static class Disconnected extends Event {
        public final ComponentName name;

        Disconnected(ComponentName name) {
            this.name = name;
        }
    }

    public static Observable<Event> bind(final Context context, final Intent intent, final int flags) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(final Subscriber<? super Event> subscriber) {
                final ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        subscriber.onNext(new Connected(name, service));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // The binding stays in place; if the system reconnects the service later,
                        // another Connected is emitted.
                        subscriber.onNext(new Disconnected(name));
                    }
                };
                // The connection is unbound even after a refused bind, then the subscriber gets an
                // error naming the intent.
                if (!context.bindService(intent, connection, flags)) {
                    context.unbindService(connection);
                    subscriber.onError(new IllegalStateException("Cannot bind " + intent));
                    return;
                }
                // Unbinding is tied to the subscription, so it runs once on unsubscribe, and only
                // after a successful bind.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        context.unbindService(connection);
                    }
                }));
            }
        });
    }
}
