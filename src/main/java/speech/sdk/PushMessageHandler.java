package speech.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.R;

/**
 * What the app does with a push from its cloud: it shows the push's title and content as a
 * notification; a tap opens the main screen with the push's action and "from"="push", where the
 * main screen acts on it (com.torsazo.companion.action.CHECK_UPDATE checks for updates) and
 * PushClickTracker counts the click.
 */
public class PushMessageHandler {
    private static final String TAG = "PushMessageHandler";
    private static final String MAIN_SCREEN = "com.torsazo.companion.TicwearWatchMainActivity";
    private static final PushMessageHandler instance = new PushMessageHandler();
    private int notificationId = 0x7000;

    public static PushMessageHandler getInstance() {
        return instance;
    }

    public void handle(JSONObject data) {
        String title = data.getString("title");
        String content = data.getString("content");
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            Logger.warn(TAG, "push without title or content: " + data);
            return;
        }
        Context context = AppContext.get();
        Intent intent = new Intent().setClassName(context, MAIN_SCREEN)
                .setAction(data.getString("action"))
                .putExtra("from", "push")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId++, NotificationListenerHelper.createNotificationBuilder("push", "Push")
                .setSmallIcon(R.drawable.tic)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
