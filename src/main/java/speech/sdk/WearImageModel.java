/*
 * Holds the path that the loader passes as the album key to WearAlbumImageLoader.
 */
package speech.sdk;

public class WearImageModel {

    public final String path;

    public WearImageModel(String path) {
        this.path = path;
    }
}
