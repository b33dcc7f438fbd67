/*
 * Keeps two ordered maps keyed by phone path, waiting and transferring, and next moves the first
 * waiting song into transferring when it starts its push. add, resume and start call next, and
 * done calls it once a song leaves transferring, so at most one push runs at a time. done is
 * reached when updateWearMusic finds the song in the watch's list, or when the push reports false
 * or an error. Each change republishes copies of both maps to the two subjects. All changes to the
 * maps happen under the instance lock.
 */
package speech.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

/**
 * The songs waiting to go to the watch and the one going now. Songs are sent one at a time
 * through WearFileTransfer while the queue runs (between start and its unsubscribe) and is not
 * paused. A sent song stays transferring until the watch's list has it; then its transfer item
 * is deleted and the next song goes. A song that fails is dropped from the queue.
 */
public class TransferQueue {

    /** Where pushed songs go on the watch. */
    public static final String WEAR_MUSIC_DIR = "/sdcard/Music/";

    /**
     * LinkedHashMap keeps insertion order, so songs are pushed in the order add queued them; keys
     * are phone paths, the same as MusicTrack.path.
     */
    private final Map<String, MusicTrack> waiting = new LinkedHashMap<>();
    private final Map<String, MusicTrack> transferring = new LinkedHashMap<>();
    /**
     * A BehaviorSubject replays the last published list, so a late subscriber sees the current
     * queue at once; nothing is emitted before the first publish.
     */
    private final BehaviorSubject<Collection<MusicTrack>> waitingSubject = BehaviorSubject.create();
    private final BehaviorSubject<Collection<MusicTrack>> transferringSubject = BehaviorSubject.create();
    /**
     * Snapshots replaced whole by the update methods: add looks paths up in localMusic, and
     * isOnWear matches against wearMusic with isSameTrack.
     */
    private List<MusicTrack> localMusic = new ArrayList<>();
    private List<MusicTrack> wearMusic = new ArrayList<>();
    private boolean running;
    private boolean paused;
    /**
     * The push in progress; empty until next starts one, and checked by the stop action to decide
     * whether to requeue its song.
     */
    private Subscription current = Subscriptions.empty();

    public Observable<Collection<MusicTrack>> observeWaiting() {
        return waitingSubject;
    }

    public Observable<Collection<MusicTrack>> observeTransferring() {
        return transferringSubject;
    }

    public synchronized void updateLocalMusic(List<MusicTrack> tracks) {
        localMusic = tracks;
    }

    public synchronized void updateWearMusic(List<MusicTrack> tracks) {
        wearMusic = tracks;
        // Iterates over a copy because done removes entries from transferring while the loop runs.
        for (MusicTrack track : new ArrayList<>(transferring.values())) {
            if (isOnWear(track)) {
                done(track);
            }
        }
    }

    /** Queues the phone songs at these paths, except those already queued or on the watch. */
    public synchronized void add(List<String> paths) {
        for (String path : paths) {
            MusicTrack track = findLocal(path);
            // A path missing from localMusic is ignored, as is one already waiting, transferring
            // or found on the watch, so repeated adds never queue a song twice.
            if (track != null && !waiting.containsKey(path) && !transferring.containsKey(path)
                    && !isOnWear(track)) {
                waiting.put(path, track);
            }
        }
        publish();
        next();
    }

    /** Takes the songs at these paths out of the waiting list. */
    public synchronized void remove(List<String> paths) {
        for (String path : paths) {
            waiting.remove(path);
        }
        // No next here: removing waiting songs cannot free the single transfer slot.
        publish();
    }

    public synchronized Subscription start() {
        running = true;
        publish();
        next();
        // Unsubscribing stops the queue; with running false, next starts no new push.
        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                synchronized (TransferQueue.this) {
                    running = false;
                    // A push still subscribed is cancelled and its song goes back to the head of
                    // waiting, ahead of the songs already there, so a later start sends it first.
                    // Example: waiting [B, C] and transferring [A] become waiting [A, B, C].
                    if (!current.isUnsubscribed()) {
                        current.unsubscribe();
                        Map<String, MusicTrack> rest = new LinkedHashMap<>(waiting);
                        waiting.clear();
                        waiting.putAll(transferring);
                        waiting.putAll(rest);
                        transferring.clear();
                        publish();
                    }
                }
            }
        });
    }

    /**
     * Pausing only blocks the next push; a song already being sent keeps going.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        next();
    }

    private void next() {
        // The queue must be started and not paused, the single slot must be free, and there must
        // be something to send.
        if (!running || paused || !transferring.isEmpty() || waiting.isEmpty()) {
            return;
        }
        final MusicTrack track = waiting.values().iterator().next();
        waiting.remove(track.path);
        transferring.put(track.path, track);
        publish();
        // The target is the music folder plus the track's file name, e.g. /sdcard/Music/song.mp3
        // for filename song.mp3.
        current = WearFileTransfer.pushFile(track.path, WEAR_MUSIC_DIR + track.filename).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean sent) {
                        Logger4.tag("music.bg.queue").i("Put %s, sent? %s", track.path, sent);
                        // True leaves the song transferring until updateWearMusic sees it on the
                        // watch; false frees the slot at once.
                        if (!sent) {
                            done(track);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logger4.tag("music.bg.queue").e(e, "Push %s failed", track.path);
                        done(track);
                    }
                });
    }

    private synchronized void done(MusicTrack track) {
        // Returns early for a song no longer transferring, so a second report for the same song
        // (watch list and push callback) does nothing.
        if (transferring.remove(track.path) == null) {
            return;
        }
        Logger4.tag("music.bg.queue").i("Push %s done", track.path);
        // The transfer item is deleted in the background and the outcome is only logged; the queue
        // moves on without waiting for it.
        WearFileTransfer.deleteFile(track.path).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean deleted) {
                Logger4.tag("music.bg.queue").v("Transfer item deleted? %s", deleted);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Logger4.tag("music.bg.queue").e(e, "Delete transfer item failed");
            }
        });
        publish();
        next();
    }

    /**
     * Linear search of the latest local list by exact path; null when the phone list lacks it.
     */
    private MusicTrack findLocal(String path) {
        for (MusicTrack track : localMusic) {
            if (track.path.equals(path)) {
                return track;
            }
        }
        return null;
    }

    private boolean isOnWear(MusicTrack track) {
        for (MusicTrack wear : wearMusic) {
            if (wear.isSameTrack(track)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies are emitted so observers never see later changes to the live maps.
     */
    private void publish() {
        waitingSubject.onNext(new ArrayList<>(waiting.values()));
        transferringSubject.onNext(new ArrayList<>(transferring.values()));
    }
}
