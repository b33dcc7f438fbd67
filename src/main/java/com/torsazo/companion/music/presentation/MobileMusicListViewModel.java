package com.torsazo.companion.music.presentation;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

import speech.sdk.Combiner;
import speech.sdk.CompositeSubscription2;
import speech.sdk.EventSubject;
import speech.sdk.Logger4;
import speech.sdk.MainScheduler;
import speech.sdk.Observable3;
import speech.sdk.ObservableAction;
import speech.sdk.ObservableCallback;
import speech.sdk.ObservableFunction;
import speech.sdk.ScanStatusSource;
import speech.sdk.StorageStat;
import speech.sdk.StorageTrack;
import speech.sdk.Subscription2;
import speech.sdk.TransferServiceConnector;
import speech.sdk.ValueSubject;

/**
 * Inputs arrive through subjects, and results go out as observables. Work that needs the transfer
 * service is wired only after bindService.
 */
public class MobileMusicListViewModel extends TransferServiceConnector {

    public enum ScanState {
        Idle,
        Running
    }

    private final ValueSubject<List<StorageTrack>> localMusics = ValueSubject.create();
    private final ValueSubject<ScanStatusSource.Status> scanResult = ValueSubject.create();
    /**
     * Starts as Idle, so subscribers get a state before any scan has run.
     */
    private final ValueSubject<ScanState> scanState = ValueSubject.createDefault(ScanState.Idle);
    private final ValueSubject<Pair<Long, Long>> storageUsage = ValueSubject.create();

    private final EventSubject<List<String>> excludePaths = EventSubject.create();
    private final EventSubject<List<String>> includePaths = EventSubject.create();
    private final EventSubject<Boolean> scanTrigger = EventSubject.create();

    private ScanStatusSource mediaScanner = new ScanStatusSource();

    public MobileMusicListViewModel(Context context) {
        super(context);
    }

    public Observable3<List<StorageTrack>> getLocalMusics() {
        return localMusics;
    }

    public Observable3<ScanStatusSource.Status> getScanResult() {
        return scanResult;
    }

    public Observable3<ScanState> getScanState() {
        return scanState;
    }

    public Observable3<Pair<Long, Long>> getStorageUsage() {
        return storageUsage;
    }

    public void setIncludePaths(List<String> paths) {
        includePaths.onNext(paths);
    }

    public void setExcludePaths(List<String> paths) {
        excludePaths.onNext(paths);
    }

    /**
     * The flag is passed to the scanner as its rescan argument.
     */
    public void requestScan(boolean rescan) {
        scanTrigger.onNext(rescan);
    }

    @Override
    public void onStart(CompositeSubscription2 subscriptions) {
        super.onStart(subscriptions);
        // Scanning needs no service binder, so it is subscribed at start rather than at bind time.
        subscriptions.add(subscribeMediaScan());
    }

    @Override
    public void bindService(@NonNull TransferService.LocalBinder binder,
                            CompositeSubscription2 subscriptions) {
        // All four depend on the binder, so they are added only once the service is connected.
        subscriptions.add(subscribeLocalMusics(binder));
        subscriptions.add(subscribeStorageUsage(binder));
        subscriptions.add(subscribeIncludePaths(binder));
        subscriptions.add(subscribeExcludePaths(binder));
    }

    private Subscription2 subscribeMediaScan() {
        // Each trigger value starts its own scan, and every status it produces is pushed to
        // scanResult.
        return scanTrigger.asObservable().flatMap(new ObservableFunction<Boolean, Observable3<ScanStatusSource.Status>>() {
            @Override
            public Observable3<ScanStatusSource.Status> call(Boolean rescan) {
                return scanMedia(rescan);
            }
        })
                .share().subscribe(new ObservableCallback<ScanStatusSource.Status>() {
                    @Override
                    public void call(ScanStatusSource.Status result) {
                        scanResult.onNext(result);
                    }
                }, new ObservableCallback<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors are only logged, and scanResult receives nothing for them.
                        Logger4.tag("music.ui.vm.mobile").e(throwable, "Error subscribe media scan");
                    }
                });
    }

    private Observable3<ScanStatusSource.Status> scanMedia(boolean rescan) {
        return mediaScanner.scan(getContext(),
                Environment.getExternalStorageDirectory(),
                "audio/*",
                rescan, MainScheduler.get())
                .doOnStart(new ObservableAction() {
                    @Override
                    public void run() {
                        scanState.onNext(ScanState.Running);
                    }
                })
                .doOnFinish(new ObservableAction() {
                    @Override
                    public void run() {
                        scanState.onNext(ScanState.Idle);
                    }
                });
    }

    private Subscription2 subscribeLocalMusics(@NonNull TransferService.LocalBinder binder) {
        return binder.getLocalSongs().subscribe(new ObservableCallback<List<StorageTrack>>() {
            @Override
            public void call(List<StorageTrack> storageTracks) {
                localMusics.onNext(storageTracks);
            }
        }, new ObservableCallback<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger4.tag("music.ui.vm.mobile").e(throwable, "Error subscribe local music list");
            }
        });
    }

    private Subscription2 subscribeIncludePaths(@NonNull final TransferService.LocalBinder binder) {
        return includePaths.subscribe(new ObservableCallback<List<String>>() {
            @Override
            public void call(List<String> paths) {
                binder.addIncludePaths(paths);
            }
        });
    }

    private Subscription2 subscribeExcludePaths(@NonNull final TransferService.LocalBinder binder) {
        return excludePaths.subscribe(new ObservableCallback<List<String>>() {
            @Override
            public void call(List<String> paths) {
                binder.addExcludePaths(paths);
            }
        });
    }

    private Subscription2 subscribeStorageUsage(@NonNull TransferService.LocalBinder binder) {
        // Recomputed whenever either the disk info or the transfer list emits.
        return Observable3.combineLatest(binder.getStorageInfo(),
                computeTotalSize(binder),
                new Combiner<StorageStat, Long, Pair<Long, Long>>() {
                    @Override
                    public Pair<Long, Long> combine(StorageStat storageStat,
                                                    Long storageFilesSize) {
                        // Unmounted storage is reported as (-1, -1), which is distinct from any
                        // real usage.
                        if (!storageStat.mounted) {
                            return Pair.create(-1L, -1L);
                        }
                        // Used space adds the listed transfer tracks to the space already
                        // occupied. For example, with 500 MiB occupied, 400 MiB listed and a 2 GiB
                        // disk, total is capped to 800 MiB, then raised to 900 MiB because used
                        // exceeds it.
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
                }).subscribe(new ObservableCallback<Pair<Long, Long>>() {
                    @Override
                    public void call(Pair<Long, Long> usage) {
                        storageUsage.onNext(usage);
                    }
                });
    }

    // Sums the sizes of the transferred tracks
    private Observable3<Long> computeTotalSize(@NonNull TransferService.LocalBinder binder) {
        // An empty list sums to 0.
        return binder.getTransferSongs().map(new ObservableFunction<List<StorageTrack>, Long>() {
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
