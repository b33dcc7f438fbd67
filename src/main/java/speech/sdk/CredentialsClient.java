/*
 * Binds to the credentials service over Binder, giving the base client its descriptor, start
 * action and binder-to-interface conversion. The optional ClientExtras passed at construction
 * become the Bundle that buildExtras returns.
 */
package speech.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.support.annotation.Nullable;

public final class CredentialsClient
  extends BinderServiceClient
{
  /**
   * May be null; buildExtras checks it before use.
   */
  @Nullable
  private final ClientCallbacks.ClientExtras callbacks;

  public CredentialsClient(Context context, Looper looper, ClientConfig config, ClientCallbacks.ClientExtras extras, ApiClient.ConnectionListener connectionListener, ApiClient.FailureListener failureListener)
  {
    super(context, looper, 68, config, connectionListener, failureListener);
    callbacks = extras;
  }

  @Override
  protected final IInterface asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    // Same-process binders give back their local ICredentialsService; remote ones are wrapped in
    // CredentialsServiceProxy.
    IInterface iface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    if (iface instanceof ICredentialsService)
      return (ICredentialsService)iface;
    return new CredentialsServiceProxy(binder);
  }

  @Override
  protected final String getServiceDescriptor()
  {
    return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
  }

  @Override
  protected final String getStartServiceAction()
  {
    return "com.google.android.gms.auth.api.credentials.service.START";
  }

  @Override
  protected final Bundle buildExtras()
  {
    // Without extras an empty Bundle is built on each call rather than returning null.
    if (callbacks == null)
      return new Bundle();
    Bundle b = callbacks.toBundle();
    return b;
  }
}
