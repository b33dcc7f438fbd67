/*
 * Copies a song's fields and adds its storage state, such as Waiting, Transfer, Wear or Mobile.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import com.torsazo.companion.music.pojo.StorageState;

public class StorageTrack extends MusicTrack {

    public StorageState storage;

    public StorageTrack(@NonNull MusicTrack track, @NonNull StorageState storage) {
        super(track);
        this.storage = storage;
    }
}
