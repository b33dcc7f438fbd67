/*
 * Turns two data items kept by the watch, the music list and the disk usage, into RxJava streams
 * of parsed objects. Both public methods go through observeItem. It merges a one-off read of the
 * stored items with the live stream of data events, keeps only items whose URI path equals the
 * requested path, and pulls the JSON string stored under "data" in each item's DataMap. The public
 * methods then parse that JSON with fastjson, into tracks or into a StorageStat.
 */
package speech.sdk;


import com.alibaba.fastjson.JSON;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * The watch's side of music: the song list and the disk usage that the watch keeps as data items
 * (DataMap "data", JSON), the current item first and then each change.
 */
public class WearMusicClient {

    public static final String PATH_MUSIC_LIST = "/file_manager/response/music_list";
    public static final String PATH_DISK_USAGE = "/file_manager/response/disk_usage";

    /**
     * Each emission is a whole list parsed again from scratch, not a difference from the previous
     * one.
     */
    public Observable<List<MusicTrack>> observeMusicList() {
        return observeItem(PATH_MUSIC_LIST).map(new Func1<String, List<MusicTrack>>() {
            @Override
            public List<MusicTrack> call(String json) {
                return TrackMapper.toTracks(JSON.parseArray(json, MusicInfo.class).toArray(new MusicInfo[0]));
            }
        });
    }

    public Observable<StorageStat> observeDiskUsage() {
        return observeItem(PATH_DISK_USAGE).map(new Func1<String, StorageStat>() {
            @Override
            public StorageStat call(String json) {
                return JSON.parseObject(json, StorageStat.class);
            }
        });
    }

    /**
     * Emits the "data" string of the item at path once from the stored items when one exists, and
     * once for each later matching change event. merge subscribes to both sources at the same
     * time, so a change can arrive before the stored copy.
     */
    private Observable<String> observeItem(final String path) {
        Observable<DataItem> changes = ClientProvider.DATA_API.observeEvents()
                .filter(new Func1<DataEvent, Boolean>() {
                    @Override
                    public Boolean call(DataEvent event) {
                        // Only event type 1 passes, and only for this exact path; events for other
                        // types or paths are dropped.
                        return event.getEventType() == 1 && path.equals(event.getDataItemContent().getUri().getPath());
                    }
                }).map(new Func1<DataEvent, DataItem>() {
                    @Override
                    public DataItem call(DataEvent event) {
                        return event.getDataItemContent();
                    }
                });
        Observable<DataItem> current = ClientProvider.single(WearableApi.NODE_API.getDataItems(
                ClientProvider.client())).toObservable().flatMap(new Func1<DataItemBuffer, Observable<DataItem>>() {
            @Override
            public Observable<DataItem> call(DataItemBuffer items) {
                // If several stored items share the path, the last one in the buffer wins. The
                // frozen item is kept instead of the buffer entry because the buffer is released
                // before anything is emitted.
                DataItem found = null;
                for (DataItem item : items) {
                    if (path.equals(item.getUri().getPath())) {
                        found = item.freeze();
                    }
                }
                // The buffer is released whether or not an item was found.
                items.release();
                // With no stored item this source completes empty, so only change events emit.
                return found == null ? Observable.<DataItem>empty() : Observable.just(found);
            }
        });
        return Observable.merge(changes, current).map(new Func1<DataItem, String>() {
            @Override
            public String call(DataItem item) {
                return DataItemSource.fromDataItem(item).getDataMap().getString("data");
            }
        });
    }
}
