/*
 * Observer subinterface for data observers; it adds no methods.
 */
package speech.sdk;

public interface DataObserver<T> extends Observer<T> {
}
