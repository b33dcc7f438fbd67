package speech.sdk;

import rx.functions.Action1;

/**
 * Registers observers on an Observable2. The observer gets the current value at once when the
 * observable holds one, then every new value.
 */
public final class Observables {
    private Observables() {
    }

    public static <T> ObservationHandle<T> observe(Observable2<T> observable, Observer<T> observer) {
        observable.addObserver(observer);
        if (observable.hasValue()) {
            observer.update(observable, observable.getValue());
        }
        return new ObservationHandle<>(observable, observer);
    }

    public static <T> ObservationHandle<T> subscribe(Observable2<T> observable, Observer<T> observer) {
        return observe(observable, observer);
    }

    public static <T> ObservationHandle<T> subscribe(Observable2<T> observable, Action1<T> action) {
        return observeValue(observable, action);
    }

    public static <T> ObservationHandle<T> observeValue(Observable2<T> observable, Action1<T> action) {
        return observe(observable, (o, value) -> action.call(value));
    }
}
