package speech.sdk;

/**
 * A plain settable observable value.
 */
public class ObservableValue<T> extends DataObservable<T> {
}
