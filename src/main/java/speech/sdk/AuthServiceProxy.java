/*
 * Remote-side wrapper that pairs an IBinder with the auth service interface descriptor.
 */
package speech.sdk;

import android.os.IBinder;

public final class AuthServiceProxy
extends BinderProxyBase
implements IAuthService
{
AuthServiceProxy(IBinder iBinder)
{
super(iBinder, "com.google.android.gms.auth.api.internal.IAuthService");
}
}
