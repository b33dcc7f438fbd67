/*
 * Records a push_msg_clicked event in the push module, carrying the intent's action, when the
 * intent's from extra equals push.
 */
package speech.sdk;

import android.content.Intent;
import android.text.TextUtils;

import com.torsazo.log.Properties;

public class PushClickTracker {

    public static void handlePushIntent(Intent intent) {
        if (intent != null) {
            Properties properties = new Properties();
            properties.put("push_msg_action", intent.getAction());
            // TextUtils.equals handles a missing extra, so intents without it are ignored.
            // CompanionTracker must already be initialized, or getInstance throws.
            if (TextUtils.equals(intent.getStringExtra("from"), "push")) {
                CompanionTracker.getInstance()
                        .getBuilderFactory("push")
                        .simple()
                        .key("push_msg_clicked")
                        .extras(properties)
                        .track();
            }
        }
    }
}
