/*
 * Runs as an Android service that owns one MusicTransferViewModel for its whole lifetime and gives
 * clients access to it through LocalBinder. onCreate starts the repository and subscribes to two
 * of its streams. The status-track list decides whether the service keeps itself started. The
 * combined-track list, debounced by one second, drives the transfer notification. onDestroy stops
 * the repository, drops the subscriptions, and releases the keeper and the notification.
 */
package com.torsazo.companion.music.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import speech.sdk.Logger4;
import speech.sdk.MusicNotificationController;
import speech.sdk.MusicTrack;
import speech.sdk.MusicTransferViewModel;
import speech.sdk.ServiceKeeper;
import speech.sdk.StorageStat;
import speech.sdk.StorageTrack;
import speech.sdk.SubscriptionHolder;

import rx.Observable;
import rx.functions.Action1;

public class TransferService extends Service {

    /**
     * Built in onCreate and returned for every bind, so all bound clients share the same
     * repository.
     */
    private LocalBinder binder;
    private MusicTransferViewModel musicRepo;
    private ServiceKeeper serviceKeeper;
    private MusicNotificationController transferNotifier;

    /**
     * Both stream subscriptions made in onCreate are held here and ended together in onDestroy.
     */
    private final SubscriptionHolder subscriptions = new SubscriptionHolder(this);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger4.tag("music.bg.TransService").i("TransferService onCreate");

        musicRepo = new MusicTransferViewModel(this);
        musicRepo.start();
        binder = new LocalBinder(musicRepo);
        serviceKeeper = new ServiceKeeper(this).setTag("music.bg.TransService");
        transferNotifier = new MusicNotificationController(this);

        subscriptions.subscribe(
                musicRepo.observeStatusTracks(),
                new Action1<List<StorageTrack>>() {
                    @Override
                    public void call(List<StorageTrack> storageTracks) {
                        // While the status list has tracks, the service asks to be started, so it
                        // keeps running after clients unbind. An empty list hands control back to
                        // the keeper to stop.
                        if (storageTracks.isEmpty()) {
                            stopKeeping();
                        } else {
                            ensureStarted();
                        }
                    }
                }
        );

        subscriptions.subscribe(
                musicRepo.observeCombinedTracks().debounce(1_000, TimeUnit.MILLISECONDS),
                new Action1<List<StorageTrack>>() {
                    @Override
                    public void call(List<StorageTrack> storageTracks) {
                        transferNotifier.updateTransferState(storageTracks);
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        musicRepo.stop();
        subscriptions.unsubscribeAll();
        serviceKeeper.release();
        transferNotifier.cancelIfTransferring();
        Logger4.tag("music.bg.TransService").i("TransferService onDestroy");
    }

    private void ensureStarted() {
        // Only sends a start intent when the keeper says the service is not running, so repeated
        // non-empty lists do not restart it each time.
        if (!serviceKeeper.isRunning()) {
            Logger4.tag("music.bg.TransService").v("Starting service");
            startService(new Intent(getApplicationContext(), TransferService.class));
        }
    }

    private void stopKeeping() {
        serviceKeeper.stop();
    }

    /**
     * In-process binder whose methods each delegate to one repository call. Note that
     * getLocalSongs returns the combined tracks, while getTransferSongs returns the status tracks
     * that storage usage and the keep-alive logic also read.
     */
    public static class LocalBinder extends Binder {

        private final MusicTransferViewModel musicRepo;

        public LocalBinder(MusicTransferViewModel repo) {
            musicRepo = repo;
        }

        public Observable<List<MusicTrack>> getAllSongs() {
            return musicRepo.observeWearTracks();
        }

        public Observable<List<StorageTrack>> getLocalSongs() {
            return musicRepo.observeCombinedTracks();
        }

        public Observable<StorageStat> getStorageInfo() {
            return musicRepo.observeDiskUsage();
        }

        public Observable<List<StorageTrack>> getTransferSongs() {
            return musicRepo.observeStatusTracks();
        }

        public void addIncludePaths(List<String> paths) {
            musicRepo.requestCopy(paths);
        }

        public void addExcludePaths(List<String> paths) {
            musicRepo.requestRemove(paths);
        }

        public void setSelectedPaths(List<String> paths) {
            musicRepo.enqueueDelete(paths);
        }
    }
}
