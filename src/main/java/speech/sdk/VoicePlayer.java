/*
 * Wraps one MediaPlayer created on demand in playFrom and released on stop, completion or error,
 * so player is null whenever nothing is prepared. Every state change and error goes to the
 * Listener when one is set. file outlives a release, letting playFrom start the same recording
 * again; reset clears it.
 */
package speech.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Plays one recording file. States: 0 idle, 2 playing, 3 paused. Errors: 1 the file cannot be
 * read, 2 the player failed to start, 3 the player failed while playing. Positions and durations
 * are in seconds; progress is the played fraction.
 */
public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;

    public interface Listener {
        void onStateChanged(int state);

        void onError(int error);
    }

    private Listener listener;
    private MediaPlayer player;
    private File file;
    private int state = STATE_IDLE;

    public VoicePlayer(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public File getFile() {
        return file;
    }

    public void play(File file) {
        // Stopping first releases any player prepared for the previous file, so playFrom prepares
        // the new one.
        stop();
        this.file = file;
        playFrom(0f);
    }

    /** Plays the current file from a fraction of its length (resuming a paused one). */
    public void playFrom(float fraction) {
        if (file == null) {
            return;
        }
        // A paused player is reused as is; only a missing one is created and prepared,
        // synchronously.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                player.setDataSource(file.getAbsolutePath());
                player.prepare();
            } catch (IOException e) {
                release();
                notifyError(1);
                return;
            } catch (RuntimeException e) {
                release();
                notifyError(2);
                return;
            }
        }
        // Fraction times duration in ms: 0.5 of a 30000 ms recording seeks to 15000 ms.
        player.seekTo((int) (fraction * player.getDuration()));
        player.start();
        setState(STATE_PLAYING);
    }

    public void pause() {
        if (player != null && state == STATE_PLAYING) {
            player.pause();
            setState(STATE_PAUSED);
        }
    }

    public void stop() {
        if (player != null) {
            // A paused player also ends as idle; with no player, nothing is reported.
            player.stop();
            release();
            setState(STATE_IDLE);
        }
    }

    public void reset() {
        stop();
        file = null;
    }

    public float getProgress() {
        if (player == null || player.getDuration() <= 0) {
            return 0f;
        }
        // Played fraction: 7500 ms of 30000 ms gives 0.25.
        return player.getCurrentPosition() / (float) player.getDuration();
    }

    public int getPosition() {
        // Milliseconds are truncated to whole seconds: 2999 ms gives 2.
        return player == null ? 0 : player.getCurrentPosition() / 1000;
    }

    public int getDuration() {
        return player == null ? 0 : player.getDuration() / 1000;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion the player is gone, so progress, position and duration read 0 and a new
        // playFrom prepares the file again.
        release();
        setState(STATE_IDLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(STATE_IDLE);
        notifyError(3);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void notifyError(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
}
