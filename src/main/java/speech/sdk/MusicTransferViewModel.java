/*
 * Builds the phone-side picture of music transfer to the watch: it gathers the phone's song list,
 * the watch's song list and disk usage, and the transfer queue's waiting and in-flight sets, and
 * labels every phone song by where it stands. onStart wires the streams that run for the whole
 * session; the watch list, disk usage and delete streams are attached only while a watch node is
 * connected and cleared on disconnect. Results go into behavior subjects, so a late subscriber
 * gets the latest value at once. The connection callback uses localStore, which
 * subscribeLocalTransfer creates later in the same onStart.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.music.pojo.StorageState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func3;
import rx.subjects.BehaviorSubject;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class MusicTransferViewModel extends ViewModel {

    private final Context context;

    /**
     * Latest song list reported by the watch; fed only while connected, and read both by the
     * transfer queue and by the merge.
     */
    private final BehaviorSubject<List<MusicTrack>> wearTracks;
    /**
     * Latest song list found in the phone's media store.
     */
    private final BehaviorSubject<List<MusicTrack>> localTracks;
    /**
     * Waiting tracks followed by transferring tracks, each already tagged with its state.
     */
    private final BehaviorSubject<List<StorageTrack>> wearStatusTracks;
    private final BehaviorSubject<StorageStat> diskUsage;
    /**
     * Every phone song tagged with the state built in subscribeMerged.
     */
    private final BehaviorSubject<List<StorageTrack>> combinedTracks;
    /**
     * A publish subject: delete requests made while subscribeDeletes is not attached, such as
     * while the watch is disconnected, are not replayed later.
     */
    private final PublishSubject<List<String>> deleteRequests = PublishSubject.create();

    private MusicDeleteRequester fileDeleter;
    private WearMusicClient wearClient;
    /**
     * Created by subscribeLocalTransfer and set to null when that subscription ends, so the
     * request methods check it before use.
     */
    private TransferQueue localStore;

    /**
     * Holds only the connection-scoped subscriptions; it is added to the outer set so it ends with
     * it, and is cleared on each disconnect.
     */
    private CompositeSubscription subscriptions;

    public MusicTransferViewModel(Context context) {
        this.context = context;
        this.wearTracks = BehaviorSubject.create();
        this.localTracks = BehaviorSubject.create();
        this.wearStatusTracks = BehaviorSubject.create();
        this.diskUsage = BehaviorSubject.create();
        this.combinedTracks = BehaviorSubject.create();
        this.fileDeleter = new MusicDeleteRequester();
        this.wearClient = new WearMusicClient();
    }

    public Observable<List<MusicTrack>> observeWearTracks() {
        return wearTracks;
    }

    public Observable<List<StorageTrack>> observeCombinedTracks() {
        return combinedTracks;
    }

    public Observable<StorageStat> observeDiskUsage() {
        return diskUsage;
    }

    public Observable<List<StorageTrack>> observeStatusTracks() {
        return wearStatusTracks;
    }

    /**
     * Ignored when no transfer queue exists, that is before onStart or after the queue's
     * subscription has ended.
     */
    public void requestCopy(List<String> paths) {
        if (localStore != null) {
            localStore.add(paths);
        }
    }

    public void requestRemove(List<String> paths) {
        if (localStore != null) {
            localStore.remove(paths);
        }
    }

    /**
     * Reaches the deleter only while subscribeDeletes is attached, which happens between a connect
     * and the next disconnect.
     */
    public void enqueueDelete(List<String> mobilePaths) {
        deleteRequests.onNext(mobilePaths);
    }

    @Override
    protected void onStart(CompositeSubscription subscriptions) {
        // A fresh inner set per start, because a composite that has been unsubscribed immediately
        // unsubscribes anything added to it later.
        this.subscriptions = new CompositeSubscription();
        subscriptions.add(this.subscriptions);
        subscriptions.add(subscribeStorageState());
        subscriptions.add(subscribeLocalList());
        subscriptions.add(subscribeLocalTransfer());
        // combineLatest in subscribeMerged waits for localTracks, wearStatusTracks and wearTracks
        // to each emit once; wearStatusTracks starts with empty lists, so combined output begins
        // once both the phone list and the first watch list have arrived.
        subscriptions.add(subscribeMerged());
    }

    /**
     * Called for each connected event; the disconnected branch clears everything added here.
     */
    private void bindWearSubscriptions(CompositeSubscription localSubscriptions) {
        localSubscriptions.add(subscribeWearList());
        localSubscriptions.add(subscribeDiskUsage());
        localSubscriptions.add(subscribeDeletes());
    }

    private Subscription subscribeStorageState() {
        return NearbyConnectionMonitor.observeNodeConnected()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean connected) {
                        // Connected: let the queue run and start the watch-scoped streams.
                        // Disconnected: pause the queue and drop those streams; clear, unlike
                        // unsubscribe, leaves the composite usable for the next connect.
                        if (connected) {
                            localStore.resume();
                            bindWearSubscriptions(subscriptions);
                        } else {
                            localStore.pause();
                            subscriptions.clear();
                        }
                    }
                });
    }

    private Subscription subscribeLocalList() {
        return queryLocalTracks(context).subscribe(
                new Action1<List<MusicTrack>>() {
                    @Override
                    public void call(List<MusicTrack> songs) {
                        localTracks.onNext(songs);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logger4.tag("music.bg.vm.Transfer").e(e, "Get local music list failed");
                    }
                }
        );
    }

    /**
     * The provider emits one inner observable per query; concatMap turns each into a list in
     * order, and toList emits only when that inner stream completes, so each list is whole before
     * the next query is handled.
     */
    private Observable<List<MusicTrack>> queryLocalTracks(Context context) {
        return LocalMusicProvider.getInstance()
                .query(context.getContentResolver(), Schedulers.io())
                .concatMap(new Func1<Observable<MusicInfo>, Observable<List<MusicTrack>>>() {
                    @Override
                    public Observable<List<MusicTrack>> call(Observable<MusicInfo> allMusic) {
                        return allMusic.map(new Func1<MusicInfo, MusicTrack>() {
                            @Override
                            public MusicTrack call(MusicInfo song) {
                                return TrackMapper.toTrack(song);
                            }
                        }).toList();
                    }
                });
    }

    private Subscription subscribeWearList() {
        // An error ends this stream and is only logged; wearTracks keeps its last value until the
        // next connect subscribes again.
        return wearClient.observeMusicList().subscribe(
                new Action1<List<MusicTrack>>() {
                    @Override
                    public void call(List<MusicTrack> songs) {
                        wearTracks.onNext(songs);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logger4.tag("music.bg.vm.Transfer").e(e, "Get wear music list failed");
                    }
                }
        );
    }

    private Subscription subscribeDiskUsage() {
        // Same pattern as the watch list: errors are logged and diskUsage keeps its last value.
        return wearClient.observeDiskUsage().subscribe(
                new Action1<StorageStat>() {
                    @Override
                    public void call(StorageStat storage) {
                        diskUsage.onNext(storage);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logger4.tag("music.bg.vm.Transfer").e(e, "Get wear disk usage failed");
                    }
                }
        );
    }

    /**
     * Creates the queue, feeds it both song lists as they change, and publishes its waiting and
     * transferring sets as wearStatusTracks. The returned composite also holds the queue's own
     * start subscription and, when unsubscribed, sets localStore to null.
     */
    private Subscription subscribeLocalTransfer() {
        this.localStore = new TransferQueue();
        final CompositeSubscription subscriptions = new CompositeSubscription();
        subscriptions.add(this.wearTracks.subscribe(new Action1<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> tracks) {
                localStore.updateWearMusic(tracks);
            }
        }));
        subscriptions.add(this.localTracks.subscribe(new Action1<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> tracks) {
                localStore.updateLocalMusic(tracks);
            }
        }));
        // startWith empty lists lets combineLatest emit before the queue reports anything, so
        // wearStatusTracks has a value from the start and does not hold back subscribeMerged.
        subscriptions.add(Observable.combineLatest(
                localStateStream(this.localStore).startWith(new ArrayList<StorageTrack>()),
                transferStateStream(this.localStore).startWith(new ArrayList<StorageTrack>()),
                new Func2<List<StorageTrack>, List<StorageTrack>, List<StorageTrack>>() {
                    @Override
                    public List<StorageTrack> call(List<StorageTrack> localTracks, List<StorageTrack> transferTracks) {
                        // Waiting entries come before transferring ones; since findMatchingTrack
                        // returns the first hit, a song present in both sets is reported as
                        // Waiting.
                        List<StorageTrack> mergedTracks = new ArrayList<>(localTracks.size() + transferTracks.size());
                        mergedTracks.addAll(localTracks);
                        mergedTracks.addAll(transferTracks);
                        return mergedTracks;
                    }
                }).subscribe(new Action1<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> storageTracks) {
                wearStatusTracks.onNext(storageTracks);
            }
        }));
        subscriptions.add(this.localStore.start());
        // When the composite is unsubscribed, localStore becomes null, turning requestCopy and
        // requestRemove into no-ops.
        subscriptions.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                localStore = null;
            }
        }));
        return subscriptions;
    }

    private Subscription subscribeDeletes() {
        // flatMap lets several delete requests run at once; each Boolean result is logged as it
        // arrives, in completion order rather than request order.
        return this.deleteRequests.flatMap(new Func1<List<String>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(List<String> files) {
                return fileDeleter.requestDelete(files);
            }
        }).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean success) {
                Logger4.tag("music.bg.vm.Transfer").d("Sent music delete request. success? %s", success);
            }
        });
    }

    /**
     * Tags every phone song with where it is: the matching queue entry if there is one, keeping
     * its Waiting or Transfer state, else Wear when the watch holds a matching song, else Mobile.
     * Only phone songs appear, so songs found only on the watch are left out. Example: phone [A,
     * B, C], queue [B waiting], watch [C] gives [A Mobile, B Waiting, C Wear].
     */
    private Subscription subscribeMerged() {
        return Observable.combineLatest(
                localTracks,
                wearStatusTracks,
                wearTracks,
                new Func3<List<MusicTrack>, List<StorageTrack>, List<MusicTrack>, List<StorageTrack>>() {
                    @Override
                    public List<StorageTrack> call(List<MusicTrack> mobileSongs,
                                                List<StorageTrack> transferSongs,
                                                List<MusicTrack> wearSongs) {
                        Logger4.tag("music.bg.vm.Transfer").d("Got list change, local %d, transfer %d, wear %d",
                                mobileSongs.size(), transferSongs.size(), wearSongs.size());
                        List<StorageTrack> result = new ArrayList<>(mobileSongs.size());
                        for (MusicTrack localTrack : mobileSongs) {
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
        ).subscribe(new Action1<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> storageTracks) {
                combinedTracks.onNext(storageTracks);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Logger4.tag("music.bg.vm.Transfer").e(e, "Error subscribe mobile music list");
            }
        });
    }

    private <M extends MusicTrack> boolean containsTrack(List<M> wearTracks, MusicTrack target) {
        return findMatchingTrack(wearTracks, target) != null;
    }

    /**
     * Linear scan returning the first element whose isSameTrack accepts the target, or null; the
     * merge therefore costs phone songs times list size comparisons.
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
    private Observable<List<StorageTrack>> localStateStream(TransferQueue localStore) {
        return localStore.observeWaiting().map(new Func1<Collection<MusicTrack>, List<StorageTrack>>() {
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
    private Observable<List<StorageTrack>> transferStateStream(TransferQueue localStore) {
        return localStore.observeTransferring().map(new Func1<Collection<MusicTrack>, List<StorageTrack>>() {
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
