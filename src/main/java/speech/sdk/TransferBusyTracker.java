/*
 * Reports whether the transfer service is still loading its song list: on each service connection
 * it emits true, then false once the service's first song list arrives. Before the first
 * connection nothing is emitted, since the behavior subject starts empty, and the first call ends
 * its own subscription after one list.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class TransferBusyTracker extends TransferServiceConnector {

    private final BehaviorSubject<Boolean> busy;

    public TransferBusyTracker(Context context) {
        super(context);
        busy = BehaviorSubject.create();
    }

    public Observable<Boolean> observeBusy() {
        return busy;
    }

    @Override
    protected void onServiceConnected(@NonNull TransferService.LocalBinder service, CompositeSubscription subscriptions) {
        busy.onNext(true);
        subscriptions.add(service.getAllSongs().first().subscribe(new Action1<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> track) {
                busy.onNext(false);
            }
        }));
    }
}
