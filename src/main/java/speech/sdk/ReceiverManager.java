/*
 * Registers one BindReceiver for the app, lazily and only once; whatever action and value it
 * reports, its listener just calls HomeRefresher.refresh().
 */
package speech.sdk;

import android.content.Context;

public class ReceiverManager {
    private static ReceiverManager instance;
    private BindReceiver receiver;
    private Context context;

    public static ReceiverManager getInstance() {
        if (instance == null) {
            instance = new ReceiverManager();
        }
        return instance;
    }

    /**
     * Later calls only replace the stored context; the receiver stays registered on the context
     * from the first call.
     */
    public void register(Context context) {
        this.context = context;
        if (receiver == null) {
            receiver = new BindReceiver();
            receiver.setReceivedListener(new BindReceiver.ReceivedListener() {
                @Override
                public void onReceived(String action, String value) {
                    HomeRefresher.refresh();
                }
            });
            this.context.registerReceiver(receiver, BindReceiver.createFilter());
        }
    }
}
