package speech.sdk;

import android.content.Context;

import com.torsazo.companion.ota.OtaMessageReceiver;
import com.torsazo.stream.StreamManagerReceiver;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.apps.speech.OneBoxActionMessageReceiver;
import com.torsazo.watch.apps.speech.QueryMessageReceiver;
import com.torsazo.wear.companion.setup.settings.DateFormatReceiver;
import com.torsazo.wear.companion.setup.settings.UnitsReceiver;
import com.torsazo.wear.info.WearInfo;

/**
 * Start of the phone's side of the watch features, once the launcher has its permissions: each
 * receiver of the watch's messages is registered under the path prefix it answers, the log
 * forwarding starts, and the contact manager scans the phone's contacts, whose changes (and the
 * call log's) are watched.
 */
public class StartupHelper {
    private static boolean started;

    public static synchronized void init(Context context) {
        if (started) {
            return;
        }
        started = true;
        MessageDispatcher.registerReceiver("/notify", new StreamManagerReceiver());
        MessageDispatcher.registerReceiver("/query", new QueryMessageReceiver());
        MessageDispatcher.registerReceiver("/onebox", new OneBoxActionMessageReceiver());
        MessageDispatcher.registerReceiver("/speech", new SpeechMessageReceiver());
        DataEventDispatcher.registerReceiver(new SpeechDataEventReceiver());
        MessageDispatcher.registerReceiver("/call", new OutgoingCallReceiver());
        MessageDispatcher.registerReceiver("/incomingcall", new IncomingCallReceiver());
        MessageDispatcher.registerReceiver("/contact_feature", new ContactMessageReceiver());
        MessageDispatcher.registerReceiver("/watchface", new WatchFaceMessageReceiver());
        MessageDispatcher.registerReceiver("/taxi", new TaxiOrderReceiver());
        MessageDispatcher.registerReceiver("/music_player", new MusicOpenReceiver());
        MessageDispatcher.registerReceiver("/tic_app_store", new AppStoreMessageReceiver());
        // The watch sends its date format and units back on the paths the phone sets them with.
        MessageDispatcher.registerReceiver("/setup/msg_date_format", new DateFormatReceiver());
        MessageDispatcher.registerReceiver("/setup/msg_units", new UnitsReceiver());
        // The watch reports its details (model, version, NFC) on the path the setup asks them with.
        MessageDispatcher.registerReceiver("/companion/sync_wear_info",
                message -> WearInfo.save(message.getMessageEvent().getData()));
        MessageDispatcher.registerReceiver("/ota", new OtaMessageReceiver());
        AppListSyncReceiver.getInstance();
        LogManager.init(context.getApplicationContext());
        // the phone's contacts, which name a ringing caller to the watch and its voice's contacts
        ContactManager.init(context.getApplicationContext());
        ContactManager.getInstance().requestScan(false, null);
        // and their later changes, and the call log's, which sync to the watch
        ContactCallsMonitor.getInstance(context).registerObservers();
    }
}
