/*
 * Answers a broker request with the PushServiceStub for the calling package. Stubs are cached in
 * PushService's shared map under the AppKey derived from the package's signature digests, and only
 * weak references are held. A caller therefore gets the same stub while that stub is still
 * referenced elsewhere.
 */
package speech.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.push.PushService;

import java.lang.ref.WeakReference;

public class PushServiceBroker extends MmsServiceBroker {
  private Context context;

  public PushServiceBroker(Context context) {
    this.context = context;
  }

  @Override
  public void brokerPushService(BrokerCallback callback, int apiVersion,
      String callerPkg) throws RemoteException {
    if (TextUtils.isEmpty(callerPkg) || !isCallingPackage(context, callerPkg)) {
      // Empty or rejected packages, and packages that are not found, are answered with 8 and no
      // binder; success sends 0.
      callback.onComplete(8, null, null);
      return;
    }
    AppKey key;
    try {
      key = SignatureDigests.getAppKey(context, callerPkg);
    } catch (PackageManager.NameNotFoundException e) {
      callback.onComplete(8, null, null);
      return;
    }
    PushServiceStub servicesStub = null;
    WeakReference<PushServiceStub> weakRef = (WeakReference) PushService
        .getServiceStubs().get(key);
    if (weakRef != null) {
      servicesStub = weakRef.get();
    }

    if (servicesStub == null) {
      servicesStub = new PushServiceStub(context, callerPkg);
    }
    PushService.getServiceStubs().put(key,
        new WeakReference<PushServiceStub>(servicesStub));
    callback.onComplete(0, servicesStub, null);
  }
}
