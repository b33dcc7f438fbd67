/*
 * Collects the content URIs for the device's SMS store and its inbox and outbox, plus the
 * BaseColumns column names.
 */
package speech.sdk;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SmsContract extends BaseColumns {
    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    public static final Uri OUTBOX_URI = Uri.parse("content://sms/outbox");
}
