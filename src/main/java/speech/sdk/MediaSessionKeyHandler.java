/*
 * Follows the top media session and reports it to a PlaybackCallback: which app owns it, its
 * metadata, its playback state and its transport flags. The constructor registers for session
 * changes and reads the current list; onActiveSessionsChanged picks the first controller and hands
 * it to setController, which moves the shared callback from the old controller to the new one and
 * replays the new session's state. The watch's commands come back through sendKeyPress,
 * adjustVolume and setPlaybackState, which act on the current controller. All framework callbacks
 * are posted to the main looper, so controller is read and replaced on that thread.
 */
package speech.sdk;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import java.util.List;

/**
 * Media key handler for Android 5.0 and later: follows the top active media session, which the
 * app may see through its notification listener component.
 */
@TargetApi(21)
public class MediaSessionKeyHandler implements MediaKeyHandler,
        MediaSessionManager.OnActiveSessionsChangedListener {
    private static final String TAG = "media.ctrl.session";

    private final Context context;
    private final PlaybackCallback listener;
    /**
     * The session being followed, or null when there is none; only setController replaces it.
     */
    private MediaController controller;

    /**
     * One callback instance serves every controller in turn, which lets setController unregister
     * it from the old controller before registering it on the new one.
     */
    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            reportPlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            reportMetadata(metadata);
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            listener.onExtrasChanged(extras);
        }

        @Override
        public void onSessionDestroyed() {
            // A destroyed session is dropped, which reports "no client" to the listener until the
            // next session change.
            setController(null);
        }
    };

    public MediaSessionKeyHandler(Context context, PlaybackCallback listener,
                                  @Nullable ComponentName component) {
        this.context = context;
        this.listener = listener;
        // The listener is registered before the current sessions are read, so a change that
        // happens between the two steps still arrives. If either call throws, controller stays
        // null and the listener is never told anything.
        MediaSessionManager manager = (MediaSessionManager)
                context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        try {
            manager.addOnActiveSessionsChangedListener(this, component,
                    new Handler(Looper.getMainLooper()));
            onActiveSessionsChanged(manager.getActiveSessions(component));
        } catch (SecurityException e) {
            // the notification listener is not enabled: no session can be seen
            Logger.i(TAG, "no access to media sessions", e);
        }
    }

    @Override
    public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
        // The first controller in the list is taken as the top session; a null or empty list means
        // no session.
        MediaController top = controllers == null || controllers.isEmpty() ? null : controllers.get(0);
        // A session with the same token as the current one is left alone, which keeps its callback
        // registered and skips a repeated report. An empty list always goes through, so "no
        // client" can be reported several times in a row.
        if (top == null || controller == null
                || !top.getSessionToken().equals(controller.getSessionToken())) {
            setController(top);
        }
    }

    /**
     * The old controller is unregistered first, so its late changes stop reaching the listener. A
     * new one is then announced and its current metadata and state are pushed at once, because its
     * callback only reports later changes.
     */
    private void setController(@Nullable MediaController newController) {
        if (controller != null) {
            controller.unregisterCallback(callback);
        }
        controller = newController;
        if (controller == null) {
            listener.onClientChanged(true, null);
            return;
        }
        controller.registerCallback(callback, new Handler(Looper.getMainLooper()));
        listener.onClientChanged(false, controller.getPackageName());
        reportMetadata(controller.getMetadata());
        reportPlaybackState(controller.getPlaybackState());
    }

    private void reportMetadata(@Nullable MediaMetadata metadata) {
        if (metadata == null) {
            listener.onMetadataChanged(null, null);
            return;
        }
        Bundle bundle = new Bundle();
        // A key missing from the metadata is stored as null.
        bundle.putString("playcontrl.title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        bundle.putString("playcontrl.album", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        bundle.putString("playcontrl.artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        // The art bitmap is preferred, with album art as the fallback; both may be absent, and
        // then null is passed on.
        Bitmap artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (artwork == null) {
            artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        }
        listener.onMetadataChanged(bundle, artwork);
    }

    private void reportPlaybackState(@Nullable PlaybackState state) {
        listener.onPlayStateChanged(state == null ? PlaybackState.STATE_NONE : state.getState());
        // A missing state reports STATE_NONE with no flags. The long action mask is cast to int,
        // which keeps only its low 32 bits.
        listener.onTransportFlagsChanged(state == null ? 0 : (int) state.getActions());
    }

    @Override
    public void adjustVolume(int value) {
        // Only the sign counts: any positive value raises the music stream by one step, and zero
        // or a negative value lowers it, with the system volume panel shown.
        MediaControlsUtils.adjustMusicVolume(context, value);
    }

    @Override
    public void sendKeyPress(int key) {
        // With no session, the key is dropped without notice.
        if (controller != null) {
            // A press is sent as a down event stamped 1 ms before its up event, both with a repeat
            // count of 0.
            long millis = SystemClock.uptimeMillis();
            controller.dispatchMediaButtonEvent(
                    new KeyEvent(millis - 1, millis - 1, KeyEvent.ACTION_DOWN, key, 0));
            controller.dispatchMediaButtonEvent(
                    new KeyEvent(millis, millis, KeyEvent.ACTION_UP, key, 0));
        }
    }

    /**
     * Rates the playing item with the watch's rating value.
     */
    @Override
    public void setPlaybackState(int state) {
        if (controller != null) {
            // The value is mapped into the session's own rating type. For example, a heart session
            // gets heart=true for 1 and heart=false for 0, and a five-star session gets 4 stars
            // for 4. No rating is sent when the mapping returns null.
            Rating rating = MediaControlsUtils.toRating(controller.getRatingType(), state);
            if (rating != null) {
                controller.getTransportControls().setRating(rating);
            }
        }
    }
}
