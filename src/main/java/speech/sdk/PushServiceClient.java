/*
 * Client-side connection to the push service: connect asks the broker for the push service for
 * this package, createServiceInterface and onPostInit turn the returned binder into a
 * PushService2, and requestPush starts push on it and completes a PushTask when the service
 * replies. When initialization reports status 0, every listener in the listeners map is registered
 * with the newly bound service.
 */
package speech.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.internal.PushConfig;

import java.util.HashMap;
import java.util.Map;

public class PushServiceClient extends BaseServiceClient {

    /**
     * Listeners to register when initialization succeeds; onPostInit iterates this map while
     * holding its lock, so changes made elsewhere need the same lock.
     */
    private final Map<Object, PushListener2> listeners = new HashMap();

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return this.toPushService(binder);
    }

    public PushServiceClient(Context context, Looper looper,
            TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
            TorsazoApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, connectionCallbacks, onConnectionFailedListener, new String[] {});
    }

    protected PushService2 toPushService(IBinder binder) {
        return PushService2.Stub.asInterface(binder);
    }

    @Override
    protected void connect(MmsServiceBroker2 broker, BaseServiceClient.Callback callback) throws RemoteException {
        broker.brokerPushService(callback, 0, this.getContext().getPackageName());
    }

    @Override
    protected void onPostInit(int statusCode, IBinder binder, Bundle bundle) {
        AppLog.debug("PushServiceAdapter", "on post init handler, statusCode = " + statusCode);
        // A nonzero status skips listener registration and also the call to super.onPostInit, so
        // this method does not pass a failed init on to the base class.
        if (0 != statusCode) {
            return;
        }
        try {
            AppLog.debug("PushServiceAdapter", "on post init handler, service = " + binder);
            PushService2 service = PushService2.Stub.asInterface(binder);
            synchronized (this.listeners) {
                for (PushListener2 listener : listeners.values()) {
                    AppLog.debug("PushServiceAdapter", "on post init handler, adding push listener = " + listener);

                    // Registration replies are ignored: the anonymous callback overrides onResult
                    // with an empty body, replacing the throwing default in
                    // UnsupportedStatusCallback.
                    service.registerListener(new UnsupportedStatusCallback() {
                        @Override
                        public void onResult(Status status) throws RemoteException {}
                    }, listener);
                }
            }
        } catch (RemoteException e) {
            AppLog.error("PushServiceAdapter", "on post init handler, error while adding listener = ", e);
        }
        AppLog.debug("PushServiceAdapter", "on post init handler finished.");
        super.onPostInit(statusCode, binder, bundle);
    }

    /**
     * getService must already hold the connected push service, since it is cast to PushService2
     * and called directly; through the callback, the Status the service replies with becomes the
     * task's result.
     */
    public void requestPush(final PushTask<Status> task, final PushConfig config)
    throws RemoteException {
        ((PushService2) this.getService())
        .startPush(
                new UnsupportedStatusCallback() {
                        @Override
                        public void onResult(Status status) throws RemoteException {
                            ((PushTask) task).setResult((Result) status);
                        }
                    },
                    config);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.torsazo.android.push.internal.IPushService";
    }

    @Override
    protected String getServiceAction() {
        return "com.torsazo.android.push.BIND";
    }

}
