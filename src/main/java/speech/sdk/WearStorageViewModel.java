package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

/**
 * Exposes watch storage figures, the transfer and song lists, and forwards copy and delete
 * requests to the bound TransferService.
 */
public class WearStorageViewModel extends TransferServiceConnector {

    private final ehs<Pair<Long, Long>> storageUsage;
    private final ehs<List<MusicTrack>> tracks;
    private final ehs<List<StorageTrack>> tracksWithStorage;
    private final eht<List<String>> copyRequests;
    private final eht<List<String>> deleteRequests;

    public WearStorageViewModel(Context context) {
        super(context);

        this.storageUsage = ehs.r();
        this.tracks = ehs.r();
        this.tracksWithStorage = ehs.r();
        this.copyRequests = eht.r();
        this.deleteRequests = eht.r();
    }

    public ecd<Pair<Long, Long>> observeStorage() {
        return storageUsage;
    }

    public ecd<List<MusicTrack>> observeTracks() {
        return tracks;
    }

    public ecd<List<StorageTrack>> observeTracksWithStorage() {
        return tracksWithStorage;
    }

    public void requestCopy(List<String> paths) {
        copyRequests.onNext(paths);
    }

    public void requestDelete(List<String> paths) {
        deleteRequests.onNext(paths);
    }

    @Override
    protected void onStart(ehx subscriptions) {
        super.onStart(subscriptions);
    }

    @Override
    protected void onServiceConnected(@NonNull TransferService.LocalBinder service, ehx subscriptions) {
        subscriptions.a(service.getStorageInfo().a(new ecs<StorageStat>() {
            @Override
            public void call(StorageStat stat) {
                // 838860800 is 800 × 1024 × 1024. For example, a total of 2 GB is reported as
                // 838860800.
                if (stat.mounted) {
                    long occ = stat.occupied;
                    long total = stat.total;
                    // Cap the total at 800 MB
                    if (total > 838860800L) {
                        total = 838860800L;
                    }
                    // Total is never allowed below occupied. With 900 MB occupied and the total
                    // capped at 800 MB, total becomes 900 MB.
                    if (occ > total) {
                        total = occ;
                    }
                    storageUsage.onNext(Pair.create(occ, total));
                } else {
                    // Unmounted storage is reported as (-1, -1), so consumers must check for
                    // negative values before computing usage.
                    storageUsage.onNext(Pair.create(-1L, -1L));
                }
            }
        }));
        subscriptions.a(service.getTransferSongs().a(new ecs<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> tracks) {
                tracksWithStorage.onNext(tracks);
            }
        }));
        subscriptions.a(service.getAllSongs().a(new ecs<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> tracks) {
                WearStorageViewModel.this.tracks.onNext(tracks);
            }
        }));

        // Copy requests go to addExcludePaths and delete requests go to setSelectedPaths. Both are
        // forwarded only while a service is bound, because these subscriptions live in the
        // binder's group.
        subscriptions.a(this.copyRequests.a(new ecs<List<String>>() {
            @Override
            public void call(List<String> paths) {
                service.addExcludePaths(paths);
            }
        }));
        subscriptions.a(this.deleteRequests.a(new ecs<List<String>>() {
            @Override
            public void call(List<String> paths) {
                service.setSelectedPaths(paths);
            }
        }));
    }
}
