/*
 * Registers a remote event listener in the registry's shared map, keyed by its binder, and links a
 * death recipient so the entry is dropped if the listener's process dies. Results go back as
 * Status codes through the callback, and the outer catch turns any other exception into status 8.
 */
package speech.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.AddListenerRequest;

public class ListenerTask implements ListenerOperation {
    private AppKey context;
    private final ListenerRegistry registry;
    private final AddListenerRequest request;
    private final WearableCallback callback;

    public ListenerTask(AppKey appKey, ListenerRegistry registry, AddListenerRequest request, WearableCallback callback) {
        this.context = appKey;
        this.registry = registry;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() throws RemoteException {
        try {
            BtLog.debug("AddListenerTask", "doAddListener: pkg=%s, req=%s", this.context.packageName, this.request);
            IBinder listenerBinder = this.request.listener.asBinder();
            ListenerDeathRecipient recipient = new ListenerDeathRecipient(this.registry, this.request.listener, this.request.filters);
            // putIfAbsent checks and reserves the key in one step, so adding the same binder again
            // yields 4001 and never links a second recipient.
            if (ListenerRegistry.getListeners(registry).putIfAbsent(listenerBinder, recipient) == null) {
                try {
                    listenerBinder.linkToDeath(recipient, 0);
                    this.callback.onStatus(new Status(0));
                } catch (RemoteException e) {
                    TransferLogger.error("AddListenerTask", "addListener error for " + this.request, e);
                    ListenerRegistry.getListeners(registry).remove(listenerBinder);
                    this.callback.onStatus(new Status(13));
                }
            } else {
                TransferLogger.warn("AddListenerTask", "Can not add listener, already exists. " + this.request);
                this.callback.onStatus(new Status(4001));
            }
        } catch (Exception e) {
            TransferLogger.error("AddListenerTask", "addListener error", e);
            callback.onStatus(new Status(8));
        }
    }
}
