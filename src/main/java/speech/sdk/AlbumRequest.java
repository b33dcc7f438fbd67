package speech.sdk;

/** The JSON of /file_manager/request/album: which song's album art, at what size. */
public class AlbumRequest {
    public String path;
    public int width;
    public int height;

    public AlbumRequest(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }
}
