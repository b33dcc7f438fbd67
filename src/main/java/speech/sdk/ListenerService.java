package speech.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Base of an app's listener service: the wearable service binds it (action
 * com.torsazo.android.wearable.BIND_LISTENER) and delivers messages, data changes and peer
 * changes, which arrive here on a worker thread.
 */
public abstract class ListenerService extends Service implements MessageApi.MessageListener,
        TorsazoDataApi.DataListener, NodeApi.PeerListener {
    private HandlerThread thread;
    private ListenerAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("ListenerService:" + getClass().getSimpleName());
        thread.start();
        adapter = new ListenerAdapter(this, thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter;
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onPeerConnected(Node2 peer) {
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
    }
}
