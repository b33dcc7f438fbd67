/*
 * Ties one observer to one observable so that it can be detached exactly once. After unsubscribe
 * the observable reference is dropped, and isUnsubscribed reports exactly that.
 */
package speech.sdk;

import rx.Subscription;

/**
 * One observer registered on one observable; unsubscribing removes it.
 */
public class ObservationHandle<T> implements Subscription {
    private Observable2<T> observable;
    private final Observer<T> observer;

    ObservationHandle(Observable2<T> observable, Observer<T> observer) {
        this.observable = observable;
        this.observer = observer;
    }

    @Override
    public synchronized void unsubscribe() {
        if (observable != null) {
            observable.removeObserver(observer);
            // Clearing the reference makes a second unsubscribe do nothing.
            observable = null;
        }
    }

    @Override
    public synchronized boolean isUnsubscribed() {
        return observable == null;
    }
}
