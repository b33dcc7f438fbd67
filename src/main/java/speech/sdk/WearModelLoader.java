package speech.sdk;

import android.content.Context;
import android.graphics.Point;

import java.io.InputStream;

/**
 * Every load builds a new WearAlbumImageLoader sized to the requested width and height.
 */
public class WearModelLoader implements qp<WearImageModel, InputStream> {

    private boolean useAlbumPath;

    public void setUseAlbumPath(boolean useAlbumPath) {
        this.useAlbumPath = useAlbumPath;
    }

    @Override
    public or<InputStream> a(WearImageModel model, int width, int height) {
        WearAlbumImageLoader fetcher = new WearAlbumImageLoader(model.path, new Point(width, height));
        // The useAlbumPath flag is passed as the debug flag. In the fetcher it only gates debug
        // logging.
        fetcher.setDebug(useAlbumPath);
        return fetcher;
    }

    public static class Factory implements qq<WearImageModel, InputStream> {

        private boolean useAlbumPath;

        public Factory setUseAlbumPath(boolean usePath) {
            this.useAlbumPath = usePath;
            return this;
        }

        @Override
        public qp<WearImageModel, InputStream> a(Context context, qg multiFactory) {
            WearModelLoader modelLoader = new WearModelLoader();
            modelLoader.setUseAlbumPath(useAlbumPath);
            return modelLoader;
        }

        @Override
        public void a() {
            // Nothing to teardown
        }
    }
}
