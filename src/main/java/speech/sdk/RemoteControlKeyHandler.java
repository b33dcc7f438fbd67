/*
 * Bridges a RemoteController to the app's PlaybackCallback: the system reports the active media
 * client's state, transport flags and metadata through the OnClientUpdateListener methods, which
 * pass them on to the listener, while the handler sends key presses, volume changes and a rating
 * back to that client. Registration happens once, in the constructor.
 */
package speech.sdk;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteController;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

/**
 * Media key handler for Android 4.4: a RemoteController, which the system lets the app register
 * while its notification listener component is enabled.
 */
@TargetApi(19)
public class RemoteControlKeyHandler implements MediaKeyHandler,
        RemoteController.OnClientUpdateListener {
    private static final String TAG = "media.ctrl.remote";

    private final Context context;
    private final PlaybackCallback listener;
    private final RemoteController remoteController;

    public RemoteControlKeyHandler(Context context, PlaybackCallback listener,
                                   @Nullable ComponentName component) {
        this.context = context;
        this.listener = listener;
        // The controller delivers its updates to this object's listener methods.
        remoteController = new RemoteController(context, this);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Registration is refused while notification access is off; the failure is only logged,
        // the handler is still built but receives no updates, and component is used only in this
        // log line.
        if (!audioManager.registerRemoteController(remoteController)) {
            Logger.i(TAG, "register RemoteController failed for " + component);
        }
    }

    @Override
    public void onClientChange(boolean clearing) {
        // No component is known here, so null is passed along with the clearing flag.
        listener.onClientChanged(clearing, null);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        listener.onPlayStateChanged(state);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs,
                                            float speed) {
        // Timing, position and speed are dropped; only the state reaches the listener.
        listener.onPlayStateChanged(state);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        listener.onTransportFlagsChanged(transportControlFlags);
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        Bundle bundle = new Bundle();
        // Title, album and artist go under the playcontrl keys; a missing value is stored as null,
        // and the artwork may be null too.
        bundle.putString("playcontrl.title",
                metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null));
        bundle.putString("playcontrl.album",
                metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null));
        bundle.putString("playcontrl.artist",
                metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null));
        Bitmap artwork = metadataEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
        listener.onMetadataChanged(bundle, artwork);
    }

    @Override
    public void adjustVolume(int value) {
        MediaControlsUtils.adjustMusicVolume(context, value);
    }

    @Override
    public void sendKeyPress(int key) {
        // A key press is a DOWN one millisecond before the UP, both with repeat 0, so the client
        // sees one complete press.
        long millis = SystemClock.uptimeMillis();
        remoteController.sendMediaKeyEvent(
                new KeyEvent(millis - 1, millis - 1, KeyEvent.ACTION_DOWN, key, 0));
        remoteController.sendMediaKeyEvent(new KeyEvent(millis, millis, KeyEvent.ACTION_UP, key, 0));
    }

    /**
     * Rates the playing item (as a heart) with the watch's rating value.
     */
    @Override
    public void setPlaybackState(int state) {
        // The rating is set through the editor and sent to the client by apply.
        RemoteController.MetadataEditor editor = remoteController.editMetadata();
        editor.putObject(MediaMetadataEditor.RATING_KEY_BY_USER,
                MediaControlsUtils.toRating(Rating.RATING_HEART, state));
        editor.apply();
    }
}
