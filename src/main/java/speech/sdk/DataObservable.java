package speech.sdk;

/**
 * An observable of data loaded from a store.
 */
public abstract class DataObservable<T> extends Observable2<T> {
}
