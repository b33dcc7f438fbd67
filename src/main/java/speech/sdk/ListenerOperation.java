package speech.sdk;

import android.os.RemoteException;

/**
 * A listener registration run by the wearable service on its executor.
 */
public interface ListenerOperation {
    void execute() throws RemoteException;
}
