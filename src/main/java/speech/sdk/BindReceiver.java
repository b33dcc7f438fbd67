/*
 * When registered with getIntentFilter's filter, it joins the parts of each incoming SMS into one
 * text and passes that text, with the first part's sender, to the current listener.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS (a bind or login code, e.g. from the taxi service) and hands each message's
 * text and sender to its listener.
 */
public class BindReceiver extends BroadcastReceiver {
    public interface ReceivedListener {
        void onReceived(String message, String from);
    }

    private ReceivedListener listener;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // High priority puts this receiver ahead of lower-priority receivers of the same
        // broadcast.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        return filter;
    }

    public static IntentFilter createFilter() {
        return getIntentFilter();
    }

    public void setReceivedListener(ReceivedListener listener) {
        this.listener = listener;
    }

    /**
     * Same effect as setReceivedListener; the later call of either one wins.
     */
    public void setListener(ReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener nothing would use the text, so the PDUs are not parsed; broadcasts with
        // any other action are ignored.
        if (listener == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = PermissionUtils.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        // A long SMS arrives as several parts, and appending their bodies in order rebuilds the
        // full text.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        listener.onReceived(body.toString(), messages[0].getOriginatingAddress());
    }
}
