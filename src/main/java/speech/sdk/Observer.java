/*
 * The callback that receives the observable that changed and its new value.
 */
package speech.sdk;

public interface Observer<T> {
    void update(Observable2<T> observable, T value);
}
