/*
 * Holds one song's metadata as a JSON bean and decides when two records describe the same song.
 * Matching is loose: two tracks match when their file names agree and their sizes differ by at
 * most 100, or when title and artist agree and their durations differ by at most 1000. The file
 * name is derived from the path once, at construction, and both subclasses and the transfer lists
 * compare songs through isSameTrack.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torsazo.android.common.json.JsonBean;

import java.io.File;
import java.util.Date;

public class MusicTrack implements JsonBean {

    public String path;
    public String title;
    public String artist;
    public String album;
    public long duration;
    public long size;
    public Date createAt;

    /**
     * Last segment of path, set only by the constructor; assigning path later does not update it.
     */
    public String filename;

    public MusicTrack() {
        this("", "", "", "", 0, 0, new Date());
    }

    public MusicTrack(@NonNull MusicTrack track) {
        this(track.path, track.title, track.artist, track.album, track.duration, track.size, track.createAt);
    }

    public MusicTrack(@NonNull String path, @NonNull String title, @NonNull String artist,
                      @NonNull String album, long duration, long size, @NonNull Date createAt) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.createAt = createAt;

        this.filename = new File(path).getName();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MusicTrack
                && (this == obj || isSameTrack((MusicTrack) obj));
    }

    /**
     * Example: sizes 5000 and 5080 with the same file name match even when titles differ; sizes
     * 5000 and 5200 then need equal title and artist and durations within 1000.
     */
    public boolean isSameTrack(MusicTrack other) {
        return isSameFileAndSize(other) || isSameMetadata(other);
    }

    private boolean isSameFileAndSize(MusicTrack other) {
        return withinTolerance(size, other.size, 100) &&
                TextUtils.equals(filename, other.filename);
    }

    private boolean isSameMetadata(MusicTrack other) {
        return withinTolerance(duration, other.duration, 1000) &&
                TextUtils.equals(title, other.title) &&
                TextUtils.equals(artist, other.artist);
    }

    private boolean withinTolerance(long v1, long v2, long delta) {
        return Math.abs(v1 - v2) <= delta;
    }
}
