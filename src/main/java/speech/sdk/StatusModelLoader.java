/*
 * Supplies song cover art to Glide. The Factory builds a loader with its cache setting, the loader
 * makes one DataFetcher per request, and the fetcher reads the file's embedded picture with
 * MediaMetadataRetriever into an in-memory stream. The fetcher's id, derived from the file path,
 * is the key Glide caches under.
 */
package speech.sdk;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Loads the picture embedded in a phone song file (StatusImageModel) for Glide.
 */
public class StatusModelLoader implements ModelLoader<StatusImageModel, InputStream> {

    private final boolean cacheEnabled;

    public StatusModelLoader(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final StatusImageModel model, int width, int height) {
        // Without the cache every load gets its own id, so Glide never serves a stored copy.
        final String id = cacheEnabled ? model.path : model.path + "#" + System.nanoTime();
        return new DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) throws Exception {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // The retriever is released in finally, so it is freed even when setDataSource
                // throws on an unreadable path.
                try {
                    retriever.setDataSource(model.path);
                    byte[] picture = retriever.getEmbeddedPicture();
                    // A file with no embedded picture yields null rather than an empty stream.
                    return picture == null ? null : new ByteArrayInputStream(picture);
                } finally {
                    retriever.release();
                }
            }

            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                // Glide keys its cache on this id, so with the cache on, two requests for the same
                // path share one entry.
                return id;
            }

            // Does nothing, so a load that has started always runs to the end.
            @Override
            public void cancel() {
            }
        };
    }

    public static class Factory implements ModelLoaderFactory<StatusImageModel, InputStream> {

        /**
         * Caching stays on unless setCacheEnabled(false) is called before build. The setter
         * returns the factory so calls can be chained.
         */
        private boolean cacheEnabled = true;

        public Factory setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        @Override
        public ModelLoader<StatusImageModel, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new StatusModelLoader(cacheEnabled);
        }

        @Override
        public void teardown() {
        }
    }
}
