/*
 * Static helpers that read and write two flags in a private preferences file: whether contacts
 * permission was granted last time and whether new calls or messages have been seen. Each call
 * fetches the preferences again from the given context.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class ContactPrefs {
    /**
     * These fields are reassigned on every call and carry no state that one call relies on from
     * another.
     */
    private static SharedPreferences p;
    private static SharedPreferences.Editor e;
    public static final String PREF_KEY_NAME = "contact_data_config";

    public static final String KEY_LAST_CONTACT_PERMISSION = "last_contact_permission";

    public static boolean getLastContactPermission(Context context) {
        p = context.getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written.
        return p.getBoolean(KEY_LAST_CONTACT_PERMISSION, false);
    }

    public static void setLastContactPermission(Context context, boolean value) {
        p = context.getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);
        e = p.edit();
        e.putBoolean(KEY_LAST_CONTACT_PERMISSION, value);
        // commit writes synchronously and returns only after the write completes.
        e.commit();
    }

    public static final String KEY_IS_MESSAGE_SEEN = "is_message_seen";

    /**
     * Return is the new calls/message seen by user.
     */
    public static boolean getMessageSeen(Context context) {
        p = context.getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so nothing counts as unseen until it is set to false.
        return p.getBoolean(KEY_IS_MESSAGE_SEEN, true);
    }

    public static void setMessageSeen(Context context, boolean value) {
        p = context.getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);
        e = p.edit();
        e.putBoolean(KEY_IS_MESSAGE_SEEN, value);
        e.commit();
    }
}
