/*
 * Invisible activity that cancels the call notification for the "number" extra, then places a
 * direct call to that number and finishes. The tag "incall_notifi" plus the number, together with
 * the parsed id, must match how the notification was posted, or the cancel has no effect.
 */
package com.torsazo.watch.apps.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.torsazo.companion.R;

public class RemindCallActivity extends Activity {
    private NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);
        WindowManager.LayoutParams windowManager = getWindow().getAttributes();
        // Alpha 0 makes the window fully transparent, so nothing flashes before the call starts.
        windowManager.alpha = 0f;
        getWindow().setAttributes(windowManager);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the launching intent; without a number, nothing happens and the activity stays
        // open.
        String number = getIntent().getStringExtra("number");
        if (!TextUtils.isEmpty(number)) {
            // dismiss the notification
            String delNotifiTag = "incall_notifi" + number;
            notificationManager.cancel(delNotifiTag, parseNotificationId(number));
            // start phone call
            dialNumber(number);
        }
    }

    private void dialNumber(String number) {
        // ACTION_CALL places the call without the dialer's confirmation step and needs the
        // CALL_PHONE permission.
        Intent dialIntent = new Intent(Intent.ACTION_CALL);
        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialIntent.setData(Uri.parse("tel:" + number));
        startActivity(dialIntent);
        // Finishing here means onResume does not dial again when the activity returns to the
        // front.
        finish();
    }

    private int parseNotificationId(String num) {
        // The notification id is the number's last four digits (1 for a number under five
        // digits), as IncomingCallReceiver gives it.
        String content = num;
        int id = 1;
        // Example: "13812345678" gives 5678 and "12345" gives 2345, while "12345-67" fails to
        // parse "5-67" and keeps 1.
        if (content.length() < 5) {
            return id;
        }
        try {
            id = Integer.parseInt(content.substring(content.length() - 4));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

}
