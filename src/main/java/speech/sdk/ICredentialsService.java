/*
 * Marker Binder interface that CredentialsClient returns from asInterface for the credentials
 * service.
 */
package speech.sdk;

import android.os.IInterface;

public abstract interface ICredentialsService
  extends IInterface
{
}
