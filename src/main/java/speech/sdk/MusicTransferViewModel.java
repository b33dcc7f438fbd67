package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.music.pojo.StorageState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Merges the phone's local tracks, the watch's tracks and the transfer queue state into one list
 * that tags each local track with a StorageState.
 */
public class MusicTransferViewModel extends ViewModel {

    private final Context context;

    private final ehs<List<MusicTrack>> wearTracks;
    private final ehs<List<MusicTrack>> localTracks;
    private final ehs<List<StorageTrack>> wearStatusTracks;
    private final ehs<StorageStat> diskUsage;
    private final ehs<List<StorageTrack>> combinedTracks;
    private final eht<List<String>> deleteRequests = eht.r();

    private MusicDeleteRequester fileDeleter;
    private WearMusicClient wearClient;
    private TransferQueue localStore;

    private ehx subscriptions;

    public MusicTransferViewModel(Context context) {
        this.context = context;
        this.wearTracks = ehs.r();
        this.localTracks = ehs.r();
        this.wearStatusTracks = ehs.r();
        this.diskUsage = ehs.r();
        this.combinedTracks = ehs.r();
        this.fileDeleter = new MusicDeleteRequester();
        this.wearClient = new WearMusicClient();
    }

    public ecd<List<MusicTrack>> observeWearTracks() {
        return wearTracks;
    }

    public ecd<List<StorageTrack>> observeCombinedTracks() {
        return combinedTracks;
    }

    public ecd<StorageStat> observeDiskUsage() {
        return diskUsage;
    }

    public ecd<List<StorageTrack>> observeStatusTracks() {
        return wearStatusTracks;
    }

    public void requestCopy(List<String> paths) {
        // The request is dropped when no queue exists, which is the case before onStart and after
        // the teardown that nulls localStore.
        if (localStore != null) {
            localStore.add(paths);
        }
    }

    public void requestRemove(List<String> paths) {
        if (localStore != null) {
            localStore.remove(paths);
        }
    }

    public void enqueueDelete(List<String> mobilePaths) {
        // Delete requests are only forwarded while the watch is connected, because
        // subscribeDeletes is bound only on connect.
        deleteRequests.onNext(mobilePaths);
    }

    @Override
    protected void onStart(ehx subscriptions) {
        // This group holds the watch-dependent subscriptions. It is released on disconnect and
        // refilled on reconnect, and the parent group releases it on stop.
        this.subscriptions = new ehx();
        subscriptions.a(this.subscriptions);
        subscriptions.a(subscribeStorageState());
        subscriptions.a(subscribeLocalList());
        subscriptions.a(subscribeLocalTransfer());
        subscriptions.a(subscribeMerged());
    }

    private void bindWearSubscriptions(ehx localSubscriptions) {
        localSubscriptions.a(subscribeWearList());
        localSubscriptions.a(subscribeDiskUsage());
        localSubscriptions.a(subscribeDeletes());
    }

    private eck subscribeStorageState() {
        return NearbyConnectionMonitor.observeNodeConnected()
                .a(ecn.a())
                .a(new ecs<Boolean>() {
                    @Override
                    public void call(Boolean connected) {
                        // On connect, the queue resumes and the watch list, disk usage and delete
                        // subscriptions are bound. On disconnect, the queue pauses and those
                        // subscriptions are released.
                        if (connected) {
                            localStore.resume();
                            bindWearSubscriptions(subscriptions);
                        } else {
                            localStore.pause();
                            subscriptions.a();
                        }
                    }
                });
    }

    private eck subscribeLocalList() {
        return queryLocalTracks(context).a(
                new ecs<List<MusicTrack>>() {
                    @Override
                    public void call(List<MusicTrack> songs) {
                        localTracks.onNext(songs);
                    }
                },
                new ecs<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        eia.a("music.bg.vm.Transfer").e(e, "Get local music list failed");
                    }
                }
        );
    }

    private ecd<List<MusicTrack>> queryLocalTracks(Context context) {
        // Each query result is mapped song by song into MusicTrack and collected into one list.
        return LocalMusicProvider.getInstance()
                .query(context.getContentResolver(), ehq.c())
                .c(new ecx<ecd<MusicInfo>, ecd<List<MusicTrack>>>() {
                    @Override
                    public ecd<List<MusicTrack>> call(ecd<MusicInfo> allMusic) {
                        return allMusic.d(new ecx<MusicInfo, MusicTrack>() {
                            @Override
                            public MusicTrack call(MusicInfo song) {
                                return TrackMapper.toTrack(song);
                            }
                        }).q();
                    }
                });
    }

    private eck subscribeWearList() {
        return wearClient.observeMusicList().a(
                new ecs<List<MusicTrack>>() {
                    @Override
                    public void call(List<MusicTrack> songs) {
                        wearTracks.onNext(songs);
                    }
                },
                new ecs<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        eia.a("music.bg.vm.Transfer").e(e, "Get wear music list failed");
                    }
                }
        );
    }

    private eck subscribeDiskUsage() {
        return wearClient.observeDiskUsage().a(
                new ecs<StorageStat>() {
                    @Override
                    public void call(StorageStat storage) {
                        diskUsage.onNext(storage);
                    }
                },
                new ecs<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        eia.a("music.bg.vm.Transfer").e(e, "Get wear disk usage failed");
                    }
                }
        );
    }

    private eck subscribeLocalTransfer() {
        // The queue exists only while this subscription group is alive, and requestCopy and
        // requestRemove depend on it.
        this.localStore = new TransferQueue();
        final efo subscriptions = new efo();
        // The queue is kept up to date with both the watch list and the phone list.
        subscriptions.a(this.wearTracks.a(new ecs<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> tracks) {
                localStore.updateWearMusic(tracks);
            }
        }));
        subscriptions.a(this.localTracks.a(new ecs<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> tracks) {
                localStore.updateLocalMusic(tracks);
            }
        }));
        // The status list always puts waiting tracks before transferring ones.
        subscriptions.a(ecd.a(
                localStateStream(this.localStore).d(new ArrayList<StorageTrack>()),
                transferStateStream(this.localStore).d(new ArrayList<StorageTrack>()),
                new ecy<List<StorageTrack>, List<StorageTrack>, List<StorageTrack>>() {
                    @Override
                    public List<StorageTrack> a(List<StorageTrack> localTracks, List<StorageTrack> transferTracks) {
                        List<StorageTrack> mergedTracks = new ArrayList<>(localTracks.size() + transferTracks.size());
                        mergedTracks.addAll(localTracks);
                        mergedTracks.addAll(transferTracks);
                        return mergedTracks;
                    }
                }).a(new ecs<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> storageTracks) {
                wearStatusTracks.onNext(storageTracks);
            }
        }));
        // The queue is started only after its inputs and outputs are wired.
        subscriptions.a(this.localStore.start());
        subscriptions.a(ehz.a(new ecr() {
            @Override
            public void a() {
                // Nulling the queue makes requestCopy and requestRemove no-ops after stop.
                localStore = null;
            }
        }));
        return subscriptions;
    }

    private eck subscribeDeletes() {
        // Each delete list goes to fileDeleter. The outcome is only logged.
        return this.deleteRequests.f(new ecx<List<String>, ecd<Boolean>>() {
            @Override
            public ecd<Boolean> call(List<String> files) {
                return fileDeleter.requestDelete(files);
            }
        }).a(new ecs<Boolean>() {
            @Override
            public void call(Boolean success) {
                eia.a("music.bg.vm.Transfer").d("Sent music delete request. success? %s", success);
            }
        });
    }

    private eck subscribeMerged() {
        // The output has one entry per local track, in local order. Watch-only tracks are left
        // out.
        return ecd.a(
                localTracks,
                wearStatusTracks,
                wearTracks,
                new ecz<List<MusicTrack>, List<StorageTrack>, List<MusicTrack>, List<StorageTrack>>() {
                    @Override
                    public List<StorageTrack> a(List<MusicTrack> mobileSongs,
                                                List<StorageTrack> transferSongs,
                                                List<MusicTrack> wearSongs) {
                        eia.a("music.bg.vm.Transfer").d("Got list change, local %d, transfer %d, wear %d",
                                mobileSongs.size(), transferSongs.size(), wearSongs.size());
                        List<StorageTrack> result = new ArrayList<>(mobileSongs.size());
                        for (MusicTrack localTrack : mobileSongs) {
                            // The transfer state wins over presence on the watch, and presence on
                            // the watch wins over mobile. Matching uses the loose isSameTrack
                            // rule.
                            StorageTrack found = findMatchingTrack(transferSongs, localTrack);
                            if (found != null) {
                                // On transferSongs
                                result.add(found);
                            } else if (containsTrack(wearSongs, localTrack)) {
                                // On wear
                                result.add(new StorageTrack(localTrack, StorageState.Wear));
                            } else {
                                // On mobile
                                result.add(new StorageTrack(localTrack, StorageState.Mobile));
                            }
                        }
                        return result;
                    }
                }
        ).a(new ecs<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> storageTracks) {
                combinedTracks.onNext(storageTracks);
            }
        }, new ecs<Throwable>() {
            @Override
            public void call(Throwable e) {
                eia.a("music.bg.vm.Transfer").e(e, "Error subscribe mobile music list");
            }
        });
    }

    private <M extends MusicTrack> boolean containsTrack(List<M> wearTracks, MusicTrack target) {
        return findMatchingTrack(wearTracks, target) != null;
    }

    /**
     * Returns the first match in list order, or null when none matches.
     */
    private <M extends MusicTrack> M findMatchingTrack(List<M> wearTracks, MusicTrack target) {
        for (M remoteTrack : wearTracks) {
            if (remoteTrack.isSameTrack(target)) {
                return remoteTrack;
            }
        }
        return null;
    }

    @NonNull
    private ecd<List<StorageTrack>> localStateStream(TransferQueue localStore) {
        return localStore.observeWaiting().d(new ecx<Collection<MusicTrack>, List<StorageTrack>>() {
            @Override
            public List<StorageTrack> call(Collection<MusicTrack> musicTracks) {
                List<StorageTrack> storageTracks = new ArrayList<>(musicTracks.size());
                for (MusicTrack track : musicTracks) {
                    storageTracks.add(new StorageTrack(track, StorageState.Waiting));
                }
                return storageTracks;
            }
        });
    }

    @NonNull
    private ecd<List<StorageTrack>> transferStateStream(TransferQueue localStore) {
        return localStore.observeTransferring().d(new ecx<Collection<MusicTrack>, List<StorageTrack>>() {
            @Override
            public List<StorageTrack> call(Collection<MusicTrack> musicTracks) {
                List<StorageTrack> storageTracks = new ArrayList<>(musicTracks.size());
                for (MusicTrack track : musicTracks) {
                    storageTracks.add(new StorageTrack(track, StorageState.Transfer));
                }
                return storageTracks;
            }
        });
    }

}
