/*
 * Holds the sender, text, date and display flags of one incoming message; the PDU constructor
 * derives them from the first part and joins the bodies of all parts, while the plain constructor
 * sets them directly with no class and no ignore flag.
 */
package speech.sdk;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.TextUtils;

/**
 * One received message, SMS (its PDUs joined into one text) or MMS, as it is saved and shown.
 */
public class ReceivedSms {
    /** TP-PID of a "Short Message Type 0": the phone acknowledges it and shows nothing. */
    private static final int PROTOCOL_ID_TYPE_0 = 0x40;

    private final String address;
    private final String body;
    private final long date;
    private final SmsMessage.MessageClass messageClass;
    private final boolean ignore;

    /**
     * messages must hold at least one part; class, address and the type 0 check all come from
     * messages[0].
     */
    public ReceivedSms(Context context, SmsMessage[] messages, long date) {
        SmsMessage first = messages[0];
        String from = first.getDisplayOriginatingAddress();
        // An empty or null sender falls back to the platform's "unknown" label.
        this.address = TextUtils.isEmpty(from) ? context.getString(android.R.string.unknownName) : from;
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : messages) {
            // Parts without a body are skipped, so the text never contains "null".
            if (message.getDisplayMessageBody() != null) {
                text.append(message.getDisplayMessageBody());
            }
        }
        this.body = text.toString();
        this.date = date;
        this.messageClass = first.getMessageClass();
        this.ignore = first.getProtocolIdentifier() == PROTOCOL_ID_TYPE_0;
    }

    public ReceivedSms(String address, String body, long date) {
        this.address = address;
        this.body = body;
        this.date = date;
        this.messageClass = SmsMessage.MessageClass.UNKNOWN;
        this.ignore = false;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    /**
     * False for both null and UNKNOWN, so messages from the plain constructor never report a
     * class.
     */
    public boolean hasMessageClass() {
        return messageClass != null && messageClass != SmsMessage.MessageClass.UNKNOWN;
    }

    public SmsMessage.MessageClass getMessageClass() {
        return messageClass;
    }

    public boolean shouldIgnore() {
        return ignore;
    }
}
