/*
 * Registers a DataObserver through Observables.observe, so it receives any value already held, and
 * then each new one.
 */
package speech.sdk;

public final class ObserverBinder {
    private ObserverBinder() {
    }

    public static <T> ObservationHandle<T> bind(Observable2<T> observable, DataObserver<T> observer) {
        return Observables.observe(observable, observer);
    }
}
