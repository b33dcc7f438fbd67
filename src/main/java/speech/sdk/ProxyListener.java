package speech.sdk;

import android.content.Context;
import android.util.Log;

import com.torsazo.wear.msgproxy.MessageProxyClient;

/**
 * The app's own listener on the message proxy (registered by App in every process): it records
 * each message that reaches the proxy in the app's log, under the name of the process it runs in.
 */
public class ProxyListener implements MessageProxyClient.MessageListener {
    private static final String TAG = "ProxyListener";
    private final String processName;

    private ProxyListener(String processName) {
        this.processName = processName;
    }

    public static ProxyListener create(Context context) {
        return new ProxyListener(AppContext.getShortProcessName(AppContext.getProcessName(context)));
    }

    @Override
    public void onMessageReceived(String nodeId, String path, byte[] data) {
        LogUtil.log(Log.DEBUG, TAG, String.format("[%s] %s from %s, %d bytes", processName, path,
                nodeId, data == null ? 0 : data.length), null);
    }
}
