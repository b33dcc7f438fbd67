package speech.sdk;

import android.content.Intent;
import android.os.RemoteException;

/**
 * An event for one app. With an intent it is ordered: delivered to the app's listener services
 * that match the intent, and to the listeners the app added; without one only to the latter.
 */
public abstract class WearableEvent {
    public final Intent intent;
    public final boolean ordered;

    protected WearableEvent(Intent intent) {
        this.intent = intent;
        this.ordered = intent != null;
    }

    public abstract void dispatch(EventListener listener) throws RemoteException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + intent + "]";
    }
}
