/*
 * Media key control for platforms below KitKat, built on AudioManager's remote-control display
 * interface. The constructor registers a RemoteControlCallback by reflection. The system then
 * reports to it the active player's client id, media-button PendingIntent, metadata, artwork and
 * playback state, and the callback forwards these to the PlaybackCallback. Key presses are sent as
 * explicit media-button broadcasts to the receiver class resolved for the active player's package,
 * so sendKeyPress does nothing until a player with an intent has been reported. Volume changes go
 * straight to the music stream.
 */
package speech.sdk;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.IRemoteControlDisplay;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * Media key handler implementation for legacy OS (< Android 4.4).
 */
@TargetApi(18)
public class LegacyMediaKeyHandler implements MediaKeyHandler {

    private final Context context;
    private PendingIntent mediaButtonIntent;
    /**
     * Holds the generation of the current client, written by setCurrentClientId. Callbacks
     * carrying any other generation are ignored.
     */
    private int clientId;
    // receiver class in the creator package of mediaButtonIntent that handles media button events
    private String broadcastClass;

    public LegacyMediaKeyHandler(Context context, PlaybackCallback listener) {
        this.context = context;

        AudioManager audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);

        RemoteControlCallback remoteControlCallback = new RemoteControlCallback(listener);
        Method registerRemoteControlDisplay;
        try {
            // A failed lookup or invocation is only logged. The handler then gets no player
            // updates and never gains a media-button target.
            registerRemoteControlDisplay = audioManager.getClass()
                    .getMethod("registerRemoteControlDisplay",
                            IRemoteControlDisplay.class, int.class, int.class);
            registerRemoteControlDisplay.invoke(
                    audioManager, remoteControlCallback, 400, 400);
        } catch (Exception e) {
            Logger.i("media.ctrl.util", "register RemoteControlDisplay failed ", e);
        }
    }

    /**
     * Copies title, album and artist into the "playcontrl." keys. The source keys are the decimal
     * strings of the MediaMetadataRetriever constants, and a missing entry is stored as null.
     */
    private static Bundle toPlayControlBundle(Bundle bundle) {
        Bundle resultBundle = new Bundle();
        String title = bundle.getString(
                Integer.toString(MediaMetadataRetriever.METADATA_KEY_TITLE), null);
        resultBundle.putString("playcontrl.title", title);

        String album = bundle.getString(
                Integer.toString(MediaMetadataRetriever.METADATA_KEY_ALBUM), null);
        resultBundle.putString("playcontrl.album", album);

        String artist = bundle.getString(
                Integer.toString(MediaMetadataRetriever.METADATA_KEY_ARTIST), null);
        resultBundle.putString("playcontrl.artist", artist);
        return resultBundle;
    }

    @Override
    public void adjustVolume(int value) {
        // Only 1 and -1 are accepted: 1 raises and -1 lowers the music stream by one step with the
        // volume UI shown. Any other value, including 0 or 2, throws IllegalArgumentException.
        if (value == 1 || value == -1) {
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    (value == 1) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        } else {
            throw new IllegalArgumentException("volume adjustment value illegal");
        }
    }

    @Override
    public synchronized void sendKeyPress(int key) {
        if (mediaButtonIntent != null) {
            Logger.i("media.ctrl.util", "dCurrentBroadcastClass > " + broadcastClass);
            long millis = SystemClock.uptimeMillis();
            // The down event is stamped one millisecond before the up event, so a single call
            // produces a complete press.
            dispatchKeyEvent(new KeyEvent(millis - 1, millis - 1, KeyEvent.ACTION_DOWN, key, 0));
            dispatchKeyEvent(new KeyEvent(millis, millis, KeyEvent.ACTION_UP, key, 0));
        }
    }

    /**
     * Requires mediaButtonIntent to be set. sendKeyPress checks this while holding the lock that
     * setCurrentClientId also takes. The broadcast is explicit, aimed at broadcastClass inside the
     * package that created the player's PendingIntent.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        Intent intent = new Intent();
        intent.setClassName(mediaButtonIntent.getIntentSender().getCreatorPackage(),
                broadcastClass);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        intent.setAction(Intent.ACTION_MEDIA_BUTTON);
        context.sendBroadcast(intent);
    }

    @Override
    public void setPlaybackState(int state) {
        // no need for legacy OS.
    }

    class RemoteControlCallback extends IRemoteControlDisplay.Stub {
        private final PlaybackCallback listener;

        private Bundle metadata;
        private Bitmap artwork;

        public RemoteControlCallback(PlaybackCallback listener) {
            this.listener = listener;
        }

        @Override
        public void setArtwork(int generation, Bitmap artwork) throws RemoteException {
            // Artwork is paired with the last metadata, which is null right after a client change
            // until new metadata arrives.
            if (generation == clientId) {
                this.artwork = artwork;
                listener.onMetadataChanged(metadata, this.artwork);
            }
        }

        @Override
        public void setAllMetadata(int generation, Bundle bundle, Bitmap bitmap) throws RemoteException {
            // A null bundle is ignored entirely, and the artwork from that call is dropped with
            // it.
            if (generation == clientId && bundle != null) {
                metadata = toPlayControlBundle(bundle);
                this.artwork = bitmap;
                listener.onMetadataChanged(metadata, this.artwork);
            }
        }

        @Override
        public void setCurrentClientId(int id, PendingIntent intent, boolean fromContentObserver)
                throws RemoteException {
            // Clearing metadata and artwork first keeps a new client's updates from being mixed
            // with the previous client's data.
            clientId = id;
            metadata = null;
            artwork = null;
            synchronized (LegacyMediaKeyHandler.this) {
                // Updates from the content observer clear the media-button target, so key presses
                // stop until a client with an intent is reported. broadcastClass is re-resolved
                // only when an intent is present; otherwise the old value stays.
                if (fromContentObserver) {
                    mediaButtonIntent = null;
                } else {
                    mediaButtonIntent = intent;
                    if (mediaButtonIntent != null) {
                        String broadcastCreator =
                                mediaButtonIntent.getIntentSender().getCreatorPackage();
                        broadcastClass =
                                AppNameResolver.resolveReceiverClass(context, broadcastCreator);
                    }
                }
            }
            // The listener is called outside the lock, and always with null as the second
            // argument.
            listener.onClientChanged(fromContentObserver, null);
        }

        @Override
        public void setTransportControlInfo(int i, int i1, int i2) throws RemoteException {
            // The first argument is matched like a generation, and the second is forwarded as the
            // transport flags.
            if (i == clientId) {
                listener.onTransportFlagsChanged(i1);
            }
        }

        @Override
        public void setPlaybackState(int generation, int state, long stateChangeTimeMs,
                                     long currentPosMs, float speed) throws RemoteException {
            if (generation == clientId) {
                listener.onPlayStateChanged(state);
            }
        }

        @Override
        public void setMetadata(int i, Bundle bundle) throws RemoteException {
            // Unlike setAllMetadata, there is no null check on the bundle here. The last artwork
            // is kept and sent along with the new metadata.
            if (i == clientId) {
                metadata = toPlayControlBundle(bundle);
                listener.onMetadataChanged(metadata, artwork);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // ignored
        }
    }
}
