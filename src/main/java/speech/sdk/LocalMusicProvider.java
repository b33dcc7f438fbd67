/*
 * Publishes the phone's music list as a stream of lists. At subscribe, and on each change the
 * content observer reports, a load runs on a scheduler worker and its rows go out as a new inner
 * Observable. Unsubscribing unregisters the observer and ends the worker, so no further loads
 * follow.
 */
package speech.sdk;

import static com.google.common.base.Strings.nullToEmpty;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * The phone's songs from the media store: one query result at subscribe and a new one each time
 * the store's audio changes.
 */
public class LocalMusicProvider {

    /**
     * One shared instance holding no state, so each call to query sets up its own observer and
     * worker.
     */
    private static final LocalMusicProvider INSTANCE = new LocalMusicProvider();

    public static LocalMusicProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Each emitted inner Observable replays one finished list, so each new one supersedes the
     * last.
     */
    public Observable<Observable<MusicInfo>> query(final ContentResolver resolver, final Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Observable<MusicInfo>>() {
            @Override
            public void call(final Subscriber<? super Observable<MusicInfo>> subscriber) {
                // Every query runs on one worker of the scheduler: off the main thread, one at a time.
                final Scheduler.Worker worker = scheduler.createWorker();
                final Action0 emit = new Action0() {
                    @Override
                    public void call() {
                        subscriber.onNext(Observable.from(load(resolver)));
                    }
                };
                // Change callbacks arrive on the main looper but only schedule a load, so the
                // query itself never runs on the main thread. Several changes in a row queue
                // several loads.
                final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        worker.schedule(emit);
                    }
                };
                resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
                // The cleanup is added before the first load is scheduled, so unsubscribing even
                // during that load unregisters the observer.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        resolver.unregisterContentObserver(observer);
                    }
                }));
                // Adding the worker ties its life to the subscription, so unsubscribing cancels
                // loads still queued on it.
                subscriber.add(worker);
                worker.schedule(emit);
            }
        }).subscribeOn(scheduler);
    }

    private static List<MusicInfo> load(ContentResolver resolver) {
        List<MusicInfo> songs = new ArrayList<>();
        // Only rows whose IS_MUSIC is nonzero are read, sorted by title. The columns are read back
        // by their index in this projection, so adding or reordering one means changing the
        // getString and getLong indices below.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_ADDED},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // A null cursor yields an empty list rather than an error.
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                // Null text columns become empty strings. DATE_ADDED is in seconds, so 90 becomes
                // 90000 ms. The finally block closes the cursor even if a row fails.
                songs.add(MusicInfo.create(nullToEmpty(cursor.getString(0)),
                        nullToEmpty(cursor.getString(1)), nullToEmpty(cursor.getString(2)),
                        nullToEmpty(cursor.getString(3)), cursor.getLong(4), cursor.getLong(5),
                        new Date(cursor.getLong(6) * 1000)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
