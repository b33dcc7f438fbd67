/*
 * Binds an observer to an observable through Observables.observe and returns the resulting handle.
 */
package speech.sdk;

public final class DataBindings {
    private DataBindings() {
    }

    public static <T> ObservationHandle<T> bind(Observable2<T> observable, Observer<T> observer) {
        return Observables.observe(observable, observer);
    }
}
