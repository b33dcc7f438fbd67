/*
 * Marker Binder interface that AuthClient returns from asInterface for the auth service.
 */
package speech.sdk;

import android.os.IInterface;

public abstract interface IAuthService
  extends IInterface
{
}
