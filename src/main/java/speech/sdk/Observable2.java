package speech.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's value observable: holds the latest value and hands every new value to its observers
 * on the thread that sets it.
 */
public abstract class Observable2<T> {
    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
    private volatile T value;
    private volatile boolean hasValue;

    public T getValue() {
        return value;
    }

    public boolean hasValue() {
        return hasValue;
    }

    public void setValue(T value) {
        this.value = value;
        this.hasValue = true;
        notifyObservers();
    }

    public void notifyObservers() {
        for (Observer<T> observer : observers) {
            observer.update(this, value);
        }
    }

    public void addObserver(Observer<T> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }
}
