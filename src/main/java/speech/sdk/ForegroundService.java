/*
 * Base IntentService that promotes itself to a foreground service on Android O and later. It does
 * this in onCreate by posting a notification that opens the app's notification intent, and removes
 * that notification in onDestroy. Subclasses can override the body text resource and the
 * notification id. The default id is shared by every subclass that does not override it.
 */
package speech.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.support.annotation.StringRes;

import com.torsazo.companion.AppInitializer;
import com.torsazo.companion.R;

/**
 * 前台服务的基类
 */
public abstract class ForegroundService extends IntentService {

    public ForegroundService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.log("Foreground", "onCreate");
        // Below O the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    protected void startForegroundNotification() {
        // PendingIntents are matched by request code and intent. With a fixed code and
        // FLAG_UPDATE_CURRENT, every service built on this class shares one PendingIntent, and the
        // latest extras replace earlier ones.
        int requestCode = 0;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,
                        requestCode,
                        AppInitializer.getInstance(this).getNotificationIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification =
                NotificationListenerHelper.createNotificationBuilder("phone_foreground_id", "phone_foreground_name")
                        .setSmallIcon(R.drawable.tic)
                        .setContentTitle(AppChecker.getAppName(AppContext.getContext()))
                        .setContentText(getText(getForegroundTextRes()))
                        .setContentIntent(pendingIntent)
                        .build();
        // startForeground needs a non-zero id. Services returning the same id replace each other's
        // notification.
        startForeground(getNotificationId(), notification);
    }

    @StringRes
    protected int getForegroundTextRes() {
        // Subclasses override this to show their own text in the notification body.
        return R.string.common_foreground_service_txt;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.log("Foreground", "onDestroy");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification that was posted in onCreate.
            stopForeground(true);
        }
    }

    protected int getNotificationId() {
        // The default is the same for all subclasses, so two subclasses running at once that keep
        // it share one notification.
        return 293;
    }
}
