package speech.sdk;

/** The album art of a song file on the phone, by its path. */
public class StatusImageModel {

    public final String path;

    public StatusImageModel(String path) {
        this.path = path;
    }
}
