/*
 * When a registered listener's remote process dies, binderDied stops watching that binder and
 * removes its entry, keyed by the listener's binder, from the registry's shared listener map while
 * holding that map's lock.
 */
package speech.sdk;

import android.content.IntentFilter;
import android.os.IBinder;

public class ListenerDeathRecipient implements IBinder.DeathRecipient {
    final EventListener listener;
    private final ListenerRegistry registry;
    final IntentFilter[] filters;

    public ListenerDeathRecipient(ListenerRegistry registry, EventListener listener, IntentFilter[] filters) {
        this.registry = registry;
        this.listener = listener;
        this.filters = filters;
    }

    @Override
    public void binderDied() {
        this.listener.asBinder().unlinkToDeath(this, 0);
        synchronized (ListenerRegistry.getListeners(this.registry)) {
            ListenerRegistry.getListeners(this.registry).remove(this.listener.asBinder());
        }
    }
}
