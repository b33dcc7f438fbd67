/*
 * Answers a client's request for the wearable service binder. The caller's package is checked and
 * mapped to an AppKey, then looked up in the service's per-app table of weak references. The
 * client gets either its still-live ListenerRegistry or a new one, reported through the callback
 * with code 0. Any failed check reports code 8 with no binder.
 */
package speech.sdk;

import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.wearable.WearableService;

import java.lang.ref.WeakReference;

public class WearableServiceBroker extends MmsServiceBroker
{
  private final WearableService service;

  public WearableServiceBroker(WearableService service)
  {
    this.service = service;
  }

  @Override
  public void brokerWearableService(BrokerCallback callback, int version, String packageName)
          throws RemoteException
  {
    // Empty names and names for which isCallingPackage fails are refused before any package
    // lookup.
    if (TextUtils.isEmpty(packageName) || !isCallingPackage(service, packageName))
    {
      callback.onResult(8, null, null);
      return;
    }
    AppKey config;
    try
    {
      config = SignatureDigests.getAppKey(service, packageName);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      callback.onResult(8, null, null);
      return;
    }
    WeakReference<ListenerRegistry> reference;
    try
    {
      reference = WearableService.getAppCallbacks(service).get(config);
    }
    catch (RemoteException e)
    {
      TransferLogger.debug("WearableServiceBroker", "No client found : " + e.getMessage() + " " + e);
      callback.onResult(8, null, null);
      return;
    }
    ListenerRegistry stub;
    if (reference != null)
    {
      stub = reference.get();
    }
    else
    {
      stub = null;
    }
    // reuse the client's stub while it is still alive
    if (stub == null) {
      stub = new ListenerRegistry(service, config);
    }
    // The entry is rewritten with a fresh weak reference even when the existing stub is reused.
    WearableService.getAppCallbacks(service).put(config, new WeakReference<>(stub));

    callback.onResult(0, stub, null);
  }
}
