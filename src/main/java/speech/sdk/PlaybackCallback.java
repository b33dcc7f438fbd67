package speech.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * What a media key handler reports about the active media client: the client itself, its
 * metadata (playcontrl.title/album/artist and the artwork), its play state and transport flags.
 */
public interface PlaybackCallback {

    /**
     * clear: the client went away; otherwise clientPackageName is the new client, or null when it
     * is not known.
     */
    void onClientChanged(boolean clear, @Nullable String clientPackageName);

    void onMetadataChanged(@Nullable Bundle metadata, @Nullable Bitmap artwork);

    void onExtrasChanged(@Nullable Bundle extras);

    void onPlayStateChanged(int state);

    void onTransportFlagsChanged(int transportFlags);
}
