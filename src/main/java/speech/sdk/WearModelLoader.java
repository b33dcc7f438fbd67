/*
 * Plugs watch album images into Glide: the factory builds a loader carrying its flag, and each
 * request gets a new WearAlbumImageLoader for the model's path and the requested width and height.
 * The flag named useAlbumPath is handed to each fetcher as its debug setting.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Point;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class WearModelLoader implements ModelLoader<WearImageModel, InputStream> {

    private boolean useAlbumPath;

    public void setUseAlbumPath(boolean useAlbumPath) {
        this.useAlbumPath = useAlbumPath;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(WearImageModel model, int width, int height) {
        WearAlbumImageLoader fetcher = new WearAlbumImageLoader(model.path, new Point(width, height));
        // The flag only switches the fetcher's debug logging.
        fetcher.setDebug(useAlbumPath);
        return fetcher;
    }

    public static class Factory implements ModelLoaderFactory<WearImageModel, InputStream> {

        private boolean useAlbumPath;

        /**
         * Returns this so the factory can be set up in one chained expression; build copies the
         * current flag into each loader it makes.
         */
        public Factory setUseAlbumPath(boolean usePath) {
            this.useAlbumPath = usePath;
            return this;
        }

        @Override
        public ModelLoader<WearImageModel, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            WearModelLoader modelLoader = new WearModelLoader();
            modelLoader.setUseAlbumPath(useAlbumPath);
            return modelLoader;
        }

        @Override
        public void teardown() {
            // Nothing to teardown
        }
    }
}
