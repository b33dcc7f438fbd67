package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

/**
 * Reports busy while the transfer service is connected and has not yet delivered the song list.
 */
public class TransferBusyTracker extends TransferServiceConnector {

    private final ehs<Boolean> busy;

    public TransferBusyTracker(Context context) {
        super(context);
        busy = ehs.r();
    }

    public ecd<Boolean> observeBusy() {
        return busy;
    }

    @Override
    protected void onServiceConnected(@NonNull TransferService.LocalBinder service, ehx subscriptions) {
        // Busy turns true on each new connection and false once getAllSongs delivers a list.
        busy.onNext(true);
        subscriptions.a(service.getAllSongs().f().a(new ecs<List<MusicTrack>>() {
            @Override
            public void call(List<MusicTrack> track) {
                busy.onNext(false);
            }
        }));
    }
}
