package android.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the hidden platform AIDL interface android.media.IRemoteControlDisplay of
 * Android 4.3 and earlier (absent from later platforms and from android-all 35): its declaration
 * only, for speech.sdk.LegacyMediaKeyHandler, which AudioManager.registerRemoteControlDisplay
 * calls back on those releases. Only the path below Android 4.4 reaches it.
 */
public interface IRemoteControlDisplay extends IInterface {

    void setCurrentClientId(int clientGeneration, PendingIntent clientMediaIntent,
            boolean clearing) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setPlaybackState(int generationId, int state, long stateChangeTimeMs, long currentPosMs,
            float speed) throws RemoteException;

    void setTransportControlInfo(int generationId, int transportControlFlags, int posCapabilities)
            throws RemoteException;

    void setMetadata(int generationId, Bundle metadata) throws RemoteException;

    void setArtwork(int generationId, Bitmap artwork) throws RemoteException;

    void setAllMetadata(int generationId, Bundle metadata, Bitmap artwork) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteControlDisplay {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
