/*
 * Describes one audio file for JSON transfer. Each field is bound to a fixed JSON key through
 * JSONField, and createdAt is written under the key "createAt". create fills every field in a
 * single call.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class MusicInfo {

    @JSONField(name = "path")
    public String path;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "artist")
    public String artist;

    @JSONField(name = "album")
    public String album;

    @JSONField(name = "duration")
    public long duration;

    @JSONField(name = "size")
    public long size;

    @JSONField(name = "createAt")
    public Date createdAt;

    /**
     * The annotations require every object argument to be non-null; this code does not fix the
     * units of duration and size.
     */
    @NonNull
    public static MusicInfo create(@NonNull String path, @NonNull String title,
                                   @NonNull String artist, @NonNull String album, long duration,
                                   long size, @NonNull Date createdAt) {
        MusicInfo mi = new MusicInfo();
        mi.path = path;
        mi.title = title;
        mi.artist = artist;
        mi.album = album;
        mi.duration = duration;
        mi.size = size;
        mi.createdAt = createdAt;
        return mi;
    }
}
