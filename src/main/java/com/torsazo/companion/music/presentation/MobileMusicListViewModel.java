/*
 * Gives a phone-side music screen its local track list, scan progress and storage usage as Rx
 * streams, and passes path include and exclude requests on to the transfer service. Input arrives
 * through PublishSubjects (setIncludePaths, setExcludePaths, requestScan). Output leaves through
 * BehaviorSubjects, which replay their latest value to late subscribers. onStart wires up the
 * media scan, while onServiceConnected wires up the streams that need the service binder. Values
 * pushed before the matching wiring are dropped, because a PublishSubject does not buffer. Every
 * subscription goes into the CompositeSubscription handed in by the caller, which owns their
 * lifetime.
 */
package com.torsazo.companion.music.presentation;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

import speech.sdk.Logger4;
import speech.sdk.ScanStatusSource;
import speech.sdk.StorageStat;
import speech.sdk.StorageTrack;
import speech.sdk.TransferServiceConnector;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class MobileMusicListViewModel extends TransferServiceConnector {

    /**
     * Set to Running when a scan is subscribed and back to Idle when that scan terminates.
     */
    public enum ScanState {
        Idle,
        Running
    }

    /**
     * BehaviorSubjects keep the last value, so a view that subscribes late gets the current list,
     * status and usage at once.
     */
    private final BehaviorSubject<List<StorageTrack>> localMusics = BehaviorSubject.create();
    private final BehaviorSubject<ScanStatusSource.Status> scanResult = BehaviorSubject.create();
    /**
     * Starts at Idle, so subscribers see a state before any scan has been requested.
     */
    private final BehaviorSubject<ScanState> scanState = BehaviorSubject.create(ScanState.Idle);
    private final BehaviorSubject<Pair<Long, Long>> storageUsage = BehaviorSubject.create();

    /**
     * PublishSubjects replay nothing: paths or scan requests sent before onServiceConnected or
     * onStart has subscribed are lost.
     */
    private final PublishSubject<List<String>> excludePaths = PublishSubject.create();
    private final PublishSubject<List<String>> includePaths = PublishSubject.create();
    private final PublishSubject<Boolean> scanTrigger = PublishSubject.create();

    /**
     * One scanner instance serves every scan request.
     */
    private ScanStatusSource mediaScanner = new ScanStatusSource();

    public MobileMusicListViewModel(Context context) {
        super(context);
    }

    public Observable<List<StorageTrack>> getLocalMusics() {
        return localMusics;
    }

    public Observable<ScanStatusSource.Status> getScanResult() {
        return scanResult;
    }

    public Observable<ScanState> getScanState() {
        return scanState;
    }

    public Observable<Pair<Long, Long>> getStorageUsage() {
        return storageUsage;
    }

    public void setIncludePaths(List<String> paths) {
        includePaths.onNext(paths);
    }

    public void setExcludePaths(List<String> paths) {
        excludePaths.onNext(paths);
    }

    /**
     * Each call starts a separate scan through flatMap in subscribeMediaScan; the rescan flag is
     * passed straight to ScanStatusSource.scan.
     */
    public void requestScan(boolean rescan) {
        scanTrigger.onNext(rescan);
    }

    @Override
    public void onStart(CompositeSubscription subscriptions) {
        super.onStart(subscriptions);
        // The media scan needs no binder, so it is wired up here rather than waiting for the
        // service connection.
        subscriptions.add(subscribeMediaScan());
    }

    @Override
    public void onServiceConnected(@NonNull TransferService.LocalBinder binder,
                            CompositeSubscription subscriptions) {
        // These four streams read from or write to the service's repository, so they can only
        // start once the binder is available.
        subscriptions.add(subscribeLocalMusics(binder));
        subscriptions.add(subscribeStorageUsage(binder));
        subscriptions.add(subscribeIncludePaths(binder));
        subscriptions.add(subscribeExcludePaths(binder));
    }

    private Subscription subscribeMediaScan() {
        return scanTrigger.asObservable().flatMap(new Func1<Boolean, Observable<ScanStatusSource.Status>>() {
            @Override
            public Observable<ScanStatusSource.Status> call(Boolean rescan) {
                // Each scan's error is logged and then swallowed into an empty stream. Without
                // this, one failed scan would end the trigger stream, and later requestScan calls
                // would do nothing.
                return scanMedia(rescan)
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Logger4.tag("music.ui.vm.mobile").e(throwable, "Error subscribe media scan");
                            }
                        })
                        .onErrorResumeNext(Observable.<ScanStatusSource.Status>empty());
            }
        })
                .share().subscribe(new Action1<ScanStatusSource.Status>() {
                    @Override
                    public void call(ScanStatusSource.Status result) {
                        scanResult.onNext(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger4.tag("music.ui.vm.mobile").e(throwable, "Error subscribe media scan");
                    }
                });
    }

    private Observable<ScanStatusSource.Status> scanMedia(boolean rescan) {
        return mediaScanner.scan(getContext(),
                Environment.getExternalStorageDirectory(),
                "audio/*",
                rescan, AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        scanState.onNext(ScanState.Running);
                    }
                })
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        scanState.onNext(ScanState.Idle);
                    }
                });
    }

    private Subscription subscribeLocalMusics(@NonNull TransferService.LocalBinder binder) {
        // Republishes the repository's combined track list into localMusics for the screen.
        return binder.getLocalSongs().subscribe(new Action1<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> storageTracks) {
                localMusics.onNext(storageTracks);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger4.tag("music.ui.vm.mobile").e(throwable, "Error subscribe local music list");
            }
        });
    }

    private Subscription subscribeIncludePaths(@NonNull final TransferService.LocalBinder binder) {
        // Each list of paths sent through setIncludePaths becomes a copy request on the
        // repository.
        return includePaths.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> paths) {
                binder.addIncludePaths(paths);
            }
        });
    }

    private Subscription subscribeExcludePaths(@NonNull final TransferService.LocalBinder binder) {
        // Each list sent through setExcludePaths becomes a remove request on the repository.
        return excludePaths.subscribe(new Action1<List<String>>() {
            @Override
            public void call(List<String> paths) {
                binder.addExcludePaths(paths);
            }
        });
    }

    private Subscription subscribeStorageUsage(@NonNull TransferService.LocalBinder binder) {
        // combineLatest emits nothing until both the disk stat and the transferred-size stream
        // have emitted at least once. After that it recomputes whenever either one changes.
        return Observable.combineLatest(binder.getStorageInfo(),
                computeTotalSize(binder),
                new Func2<StorageStat, Long, Pair<Long, Long>>() {
                    @Override
                    public Pair<Long, Long> call(StorageStat storageStat,
                                                    Long storageFilesSize) {
                        // An unmounted store is reported as (-1, -1) rather than as sizes.
                        if (!storageStat.mounted) {
                            return Pair.create(-1L, -1L);
                        }
                        // Used space counts what the storage already occupies plus the sizes of
                        // the tracks in the transfer status list. For example, with a 2 GiB total,
                        // 700 MiB occupied and 200 MiB of tracks, the total is capped to 800 MiB.
                        // Used is 900 MiB, so the total is then raised to 900 MiB and the pair
                        // reads full.
                        long usedSize = storageStat.occupied + storageFilesSize;
                        long totalSize = storageStat.total;
                        // 800 MiB
                        long maxSize = 838860800L;
                        if (totalSize > maxSize) {
                            totalSize = maxSize;
                        }
                        // Used size might be larger than the capped total size
                        if (usedSize > totalSize) {
                            totalSize = usedSize;
                        }
                        return Pair.create(usedSize, totalSize);
                    }
                }).subscribe(new Action1<Pair<Long, Long>>() {
                    @Override
                    public void call(Pair<Long, Long> usage) {
                        storageUsage.onNext(usage);
                    }
                });
    }

    // Sums the sizes of the transferred tracks
    private Observable<Long> computeTotalSize(@NonNull TransferService.LocalBinder binder) {
        // The sum is rebuilt from scratch for each emitted list; an empty list gives 0.
        return binder.getTransferSongs().map(new Func1<List<StorageTrack>, Long>() {
            @Override
            public Long call(List<StorageTrack> tracks) {
                long totalSize = 0;
                for (StorageTrack track : tracks) {
                    totalSize += track.size;
                }
                return totalSize;
            }
        });
    }
}
