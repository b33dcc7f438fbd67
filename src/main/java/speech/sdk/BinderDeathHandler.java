/*
 * Cleans up after a listener's process dies: registered as a death recipient on the listener's
 * binder, it unlinks itself, then, holding the lock on the manager's death-recipient collection,
 * removes the entry keyed by that binder and calls removeConfigByListener.
 */
package speech.sdk;

import android.os.IBinder;
import android.util.Log;

public class BinderDeathHandler implements IBinder.DeathRecipient {

    final LocationListener client;
    private final LocationServiceStub manager;
    public BinderDeathHandler(LocationServiceStub locationService, LocationListener listener) {
        this.manager = locationService;
        this.client = listener;
    }

    @Override
    public void binderDied() {
        this.client.asBinder().unlinkToDeath(this, 0);

        Log.i("LocationService", "binderDied");
        synchronized (manager.getDeathRecipients()) {
            manager.getDeathRecipients().remove(this.client.asBinder());
            manager.removeConfigByListener();
        }
    }
}
