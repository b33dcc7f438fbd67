/*
 * Converts media-store song records into MusicTrack values field by field; the array form keeps
 * input order and returns an empty list for an empty array.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TrackMapper {

    @NonNull
    public static List<MusicTrack> toTracks(@NonNull MusicInfo[] songs) {
        final List<MusicTrack> tracks = new ArrayList<>(songs.length);
        for (MusicInfo song : songs) {
            tracks.add(toTrack(song));
        }
        return tracks;
    }

    @NonNull
    public static MusicTrack toTrack(@NonNull MusicInfo info) {
        return new MusicTrack(info.path, info.title, info.artist, info.album, info.duration, info.size, info.createdAt);
    }
}
