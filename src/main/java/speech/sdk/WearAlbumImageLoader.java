/*
 * Fetches album art from the watch for the image loader: it sends an album request message
 * carrying the wanted size, listens for a data item at a response path built from the encoded
 * album path, and opens that item's asset as a stream. Both streams are built in the constructor
 * and merged in observeImage so only image streams are emitted. Each is subscribed on a scheduler
 * tied to a Handler created on the constructing thread, so that thread must have a Looper.
 */
package speech.sdk;

import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.torsazo.android.wearable.Asset;

import java.io.InputStream;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Func1;

public class WearAlbumImageLoader extends RxDataFetcher {

    private final Handler handler;
    private final Observable<InputStream> albumStream;
    private final Observable<Boolean> requestSent;

    public WearAlbumImageLoader(String key, Point size) {
        super(key, size);

        this.handler = new Handler();
        this.albumStream = loadAlbum(key);
        this.requestSent = sendAlbumRequest(key, size);
    }

    @Override
    protected String buildUrl(String key, Point size) {
        // Prefixes the URL built by the base class with a wear scheme.
        return "wear://" + super.buildUrl(key, size);
    }

    private Observable<InputStream> loadAlbum(final String albumPath) {
        final String resultPath;
        try {
            // Encoding can throw; the failure becomes an error stream instead of escaping the
            // constructor.
            resultPath = "/file_manager/response/album/" + PathEncoder.encode(albumPath);
        } catch (Exception e) {
            return Observable.error(e);
        }

        return ClientProvider.DATA_API.observeEvents().filter(new Func1<DataEvent, Boolean>() {
            @Override
            public Boolean call(DataEvent event) {
                // Keeps only events of type 1 that carry an item whose path equals this album's
                // response path.
                return event.getEventType() == 1
                        && event.getDataItemContent() != null
                        && resultPath.equals(event.getDataItemContent().getUri().getPath());
            }
        }).map(new Func1<DataEvent, DataMap>() {
            @Override
            public DataMap call(DataEvent event) {
                final DataItem dataItem = event.getDataItemContent().freeze();
                if (debug) {
                    Logger4.tag("music.load.fetcher").d("Got data change for %s", dataItem.getUri());
                }
                return DataItemSource.fromDataItem(dataItem).getDataMap();
            }
        }).concatMap(new Func1<DataMap, Observable<InputStream>>() {
            @Override
            public Observable<InputStream> call(DataMap map) {
                // concatMap handles responses in arrival order, opening one asset's stream before
                // the next.
                return loadAsset(map).toObservable();
            }
        }).onErrorReturn(new Func1<Throwable, InputStream>() {
            @Override
            public InputStream call(Throwable throwable) {
                Logger4.tag("music.load.fetcher").e(throwable, "Listen to album response failed for %s", resultPath);
                return null;
            }
        }).subscribeOn(HandlerScheduler.from(handler));
    }

    /**
     * An item with no asset under the object key yields a null stream rather than an error.
     */
    private Single<InputStream> loadAsset(DataMap map) {
        final Asset asset = map.getAsset("object");
        if (asset == null) {
            return Single.just((InputStream) null);
        } else {
            return ClientProvider.DATA_API.getFd(asset).map(new Func1<TorsazoDataApi.FdResult, InputStream>() {
                @Override
                public InputStream call(TorsazoDataApi.FdResult fdResult) {
                    return fdResult.getInputStream();
                }
            });
        }
    }

    private Observable<Boolean> sendAlbumRequest(final String path, final Point size) {
        // count waits for the send stream to complete and reports success when it emitted at least
        // one item; errors become false.
        return ClientProvider.MESSAGE_API.send(
                "/file_manager/request/album",
                JsonUtils.toBytes(new AlbumRequest(path, size.x, size.y)))
                .count()
                .map(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        if (debug) {
                            Logger4.tag("music.load.fetcher").d("Sent message %s for %s with count %d", "/file_manager/request/album", getId(), integer);

                        }
                        return integer > 0;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable e) {
                        Logger4.tag("music.load.fetcher").e(e, "Send album request failed");
                        return false;
                    }
                })
                .subscribeOn(HandlerScheduler.from(handler));
    }

    @NonNull
    @Override
    protected Observable<InputStream> observeImage() {
        // Only the album stream supplies images; the request stream adds nothing but completion,
        // and because its errors were turned into false it cannot fail the merge.
        return Observable.merge(albumStream, requestSent.ignoreElements().cast(InputStream.class));
    }
}
