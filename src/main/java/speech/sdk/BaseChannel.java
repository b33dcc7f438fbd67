/*
 * Shared state and listener plumbing for channels. Subclasses report transitions through
 * updateState, which stores the new State and calls every registered state listener. Data
 * listeners are only kept here, for subclasses to notify. isConnected is derived solely from the
 * stored state, which starts at STATE_NONE.
 */
package speech.sdk;

import com.torsazo.android.node.Channel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseChannel implements Channel {
    protected List<OnStateChangeListener> stateListeners =
            new ArrayList<OnStateChangeListener>();
    protected List<OnReadListener> dataListeners =
            new ArrayList<OnReadListener>();
    protected State state = State.STATE_NONE;

    /**
     * Setting the current state again is a no-op, so listeners only hear real transitions. They
     * are called synchronously, in registration order, on the caller's thread, with both the old
     * and the new state.
     */
    protected void updateState(State newState) {
        if (state == newState) {
            return;
        }
        State oldState = state;
        state = newState;

        AppLog.d("BaseChannel", getAddress() + " state changed, old:" + oldState + " new:" + newState);
        for (OnStateChangeListener listener : stateListeners) {
            listener.onStateChanged(oldState, newState, this);
        }
    }

    @Override
    public boolean isConnected() {
        return state == State.STATE_CONNECTED;
    }

    public void addStateListener(OnStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(OnStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addDataListener(OnReadListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(OnReadListener listener) {
        dataListeners.remove(listener);
    }
}
