/*
 * Unregisters a remote listener by removing its entry from the registry's shared map, keyed by the
 * listener's binder, and unlinking the stored death recipient, then reports the outcome through
 * the callback.
 */
package speech.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.RemoveListenerRequest;

public class RemoveListenerTask implements ListenerOperation {
    private final AppKey context;
    private final ListenerRegistry registry;
    private final RemoveListenerRequest request;
    private final WearableCallback callback;

    public RemoveListenerTask(AppKey appKey, ListenerRegistry registry, RemoveListenerRequest request, WearableCallback callback) {
        this.context = appKey;
        this.registry = registry;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() throws RemoteException {
        try {
            BtLog.debug("RemoveListener", "doRemoveListener: pkg=%s, req=%s", this.context.packageName, this.request);
            IBinder listenerBinder = this.request.listener.asBinder();
            // The removed value is the recipient linked on add, and that same object must be
            // passed to unlinkToDeath; a binder never added, or already removed when it died,
            // yields null and status 4002.
            IBinder.DeathRecipient deathRecipient = (IBinder.DeathRecipient) ListenerRegistry.getListeners(registry).remove(listenerBinder);
            if (deathRecipient != null) {
                listenerBinder.unlinkToDeath(deathRecipient, 0);
            }
            this.callback.onStatus(new Status(deathRecipient != null ? 0 : 4002));
        } catch (Exception e) {
            TransferLogger.error("RemoveListener", "removeListener error", e);
            callback.onStatus(new Status(8));
        }
    }

}
