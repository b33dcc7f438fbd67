package speech.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Records the outcome of a sent SMS on its row of the SMS provider, as the row's box type:
 * 2 sent, 5 failed, 6 queued (Telephony.Sms.MESSAGE_TYPE_*).
 */
public class SendStatusHelper {

    public static void updateStatus(Context context, Uri uri, int type) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", type);
        context.getContentResolver().update(uri, values, null, null);
    }
}
