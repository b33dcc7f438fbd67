/*
 * Binds to the auth service over Binder: the base client gets fixed connection settings, and this
 * subclass supplies the interface descriptor, the start action, the binder-to-interface conversion
 * and the extras Bundle. hasAccountAndScopes reports whether the config holds both a non-empty
 * account name and scopes for AuthApis.API.
 */
package speech.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

public final class AuthClient
  extends BinderServiceClient
{
  private final Bundle extras;

  public AuthClient(Context context, Looper looper, ClientConfig config, AuthOptions options, ApiClient.ConnectionListener connectionListener, ApiClient.FailureListener failureListener)
  {
    super(context, looper, 16, config, connectionListener, failureListener);
    // Only null options are accepted; any other value makes construction throw NoSuchMethodError.
    if (options != null)
      throw new NoSuchMethodError();
    extras = new Bundle();
  }

  @Override
  protected final IInterface asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    // A binder from the same process yields its local IAuthService directly; otherwise calls go
    // through AuthServiceProxy.
    IInterface iface = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
    if (iface instanceof IAuthService)
      return (IAuthService)iface;
    return new AuthServiceProxy(binder);
  }

  @Override
  protected final String getServiceDescriptor()
  {
    return "com.google.android.gms.auth.api.internal.IAuthService";
  }

  @Override
  protected final String getStartServiceAction()
  {
    return "com.google.android.gms.auth.service.START";
  }

  @Override
  public final boolean hasAccountAndScopes()
  {
    ClientConfig config = getClientConfig();
    return (!TextUtils.isEmpty(config.getAccountName())) && (!config.getScopes(AuthApis.API).isEmpty());
  }

  @Override
  protected final Bundle buildExtras()
  {
    return extras;
  }
}
