/*
 * Subclasses supply observeImage; loadData subscribes, waits up to 30 seconds for the first stream
 * and keeps it so cleanup can close it after Glide reads it.
 */
package speech.sdk;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;


/**
 * A Glide fetcher whose image comes from an Rx stream: the load blocks Glide's worker until the
 * stream gives its first image (null when it gives none).
 */
public abstract class RxDataFetcher implements DataFetcher<InputStream> {

    private final String id;
    protected boolean debug;
    private volatile boolean cancelled;
    private InputStream stream;

    public RxDataFetcher(String key, Point size) {
        // Key and size form the id returned by getId, e.g. key "img" with size 100x200 gives
        // "img?w=100&h=200".
        this.id = buildUrl(key, size);
    }

    protected String buildUrl(String key, Point size) {
        return key + "?w=" + size.x + "&h=" + size.y;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @NonNull
    protected abstract rx.Observable<InputStream> observeImage();

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // Cancellation is only checked before subscribing; a load already waiting runs on until it
        // emits or times out.
        if (cancelled) {
            return null;
        }
        // If no item arrives in 30 seconds, timeout fails and the error is thrown out of loadData.
        stream = observeImage().timeout(30, TimeUnit.SECONDS).toBlocking().firstOrDefault(null);
        return stream;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
