/*
 * Runs messages on the service looper and, for what 1, calls dispatch on the ListenerRegistry
 * carried in obj. shutdown sets a flag and quits the looper, and any message still delivered after
 * that is dropped.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsazo.android.wearable.WearableService;

public class ServiceHandler extends Handler {
    private boolean shutdownRequested = false;

    public ServiceHandler(WearableService service, Looper serviceLooper) {
        super(serviceLooper);
    }

    public void shutdown() {
        this.shutdownRequested = true;
        getLooper().quit();
    }

    @Override
    public void handleMessage(Message msg) {
        if (DebugConfig.debugEnabled) {
            BtLog.debug("StubHandler", "handleMessage: " + msg);
        }
        if (this.shutdownRequested) {
            if (DebugConfig.debugEnabled) {
                BtLog.debug("StubHandler", "already shutdown");
            }
            return;
        }
        ListenerRegistry stub = (ListenerRegistry) msg.obj;
        if (msg.what == 1) {
            stub.dispatch();
        }
    }
}
