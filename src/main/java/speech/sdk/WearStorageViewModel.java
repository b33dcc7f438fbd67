/*
 * Exposes the transfer service's watch storage, song list and transfer states to the UI, and
 * forwards copy and delete selections to the service. All service streams are subscribed inside
 * onServiceConnected, so they are dropped and rebuilt whenever the bound service changes. Requests
 * pass through publish subjects, so a request made while no service is bound is lost rather than
 * queued.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class WearStorageViewModel extends TransferServiceConnector {

    /**
     * Occupied and total bytes, or (-1, -1) when storage is not mounted.
     */
    private final BehaviorSubject<Pair<Long, Long>> storageUsage;
    private final BehaviorSubject<List<MusicTrack>> tracks;
    private final BehaviorSubject<List<StorageTrack>> tracksWithStorage;
    private final PublishSubject<List<String>> copyRequests;
    private final PublishSubject<List<String>> deleteRequests;

    public WearStorageViewModel(Context context) {
        super(context);

        this.storageUsage = BehaviorSubject.create();
        this.tracks = BehaviorSubject.create();
        this.tracksWithStorage = BehaviorSubject.create();
        this.copyRequests = PublishSubject.create();
        this.deleteRequests = PublishSubject.create();
    }

    public Observable<Pair<Long, Long>> observeStorage() {
        return storageUsage;
    }

    public Observable<List<MusicTrack>> observeTracks() {
        return tracks;
    }

    public Observable<List<StorageTrack>> observeTracksWithStorage() {
        return tracksWithStorage;
    }

    public void requestCopy(List<String> paths) {
        copyRequests.onNext(paths);
    }

    public void requestDelete(List<String> paths) {
        deleteRequests.onNext(paths);
    }

    /**
     * Adds nothing to the base class; binding still happens in super.onStart.
     */
    @Override
    protected void onStart(CompositeSubscription subscriptions) {
        super.onStart(subscriptions);
    }

    @Override
    protected void onServiceConnected(@NonNull TransferService.LocalBinder service, CompositeSubscription subscriptions) {
        subscriptions.add(service.getStorageInfo().subscribe(new Action1<StorageStat>() {
            @Override
            public void call(StorageStat stat) {
                // Example: occupied 900 MB with total 2 GB: total is first capped to 800 MB, then
                // raised to 900 MB, so occupied never exceeds total.
                if (stat.mounted) {
                    long occ = stat.occupied;
                    long total = stat.total;
                    // Cap the total at 800 MB
                    if (total > 838860800L) {
                        total = 838860800L;
                    }
                    if (occ > total) {
                        total = occ;
                    }
                    storageUsage.onNext(Pair.create(occ, total));
                } else {
                    storageUsage.onNext(Pair.create(-1L, -1L));
                }
            }
        }));
        subscriptions.add(service.getTransferSongs().subscribe(new Action1<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> tracks) {
                tracksWithStorage.onNext(tracks);
            }
        }));
        subscriptions.add(service.getAllSongs().subscribe(new Action1<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> tracks) {
                WearStorageViewModel.this.tracks.onNext(tracks);
            }
        }));

        // Copy requests go to addExcludePaths and delete requests to setSelectedPaths, each
        // receiving the list exactly as sent.
        subscriptions.add(this.copyRequests.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> paths) {
                service.addExcludePaths(paths);
            }
        }));
        subscriptions.add(this.deleteRequests.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> paths) {
                service.setSelectedPaths(paths);
            }
        }));
    }
}
