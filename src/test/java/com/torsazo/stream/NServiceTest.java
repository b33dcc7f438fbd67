package com.torsazo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.support.v4.app.NotificationCompat;

import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.harness.WatchLink;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.stub.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import speech.sdk.DataMap;
import speech.sdk.MmsProto;

/**
 * Notifications of other apps go to the stand-in watch as /notify data items, through the
 * app's notification listener (NCService) and NService.
 */
@RunWith(RobolectricTestRunner.class)
public class NServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:77";
    private StandInWatch watch;
    private NCService listener;

    @Before
    public void connect() throws Exception {
        WatchLink.install();
        watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", "watch-node-3");
        WatchLink.pair(ADDRESS, "Ticwatch 3");
        idleUntil(() -> TransmitionClient.getInstance().isConnected());
        // the system binds the listener once the user has granted notification access
        listener = Robolectric.buildService(NCService.class).create().get();
        listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
    }

    @After
    public void stop() {
        watch.disconnect();
        WatchLink.uninstall();
    }

    private void post(String pkg, int id, String title, String text) {
        Notification n = new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText(text).build();
        String key = shadowOf(listener).addActiveNotification(pkg, id, n);
        listener.onNotificationPosted(listener.getActiveNotifications(new String[]{key})[0]);
    }

    /** The /notify item of pkg on the watch whose text holds text, or null. */
    private DataMap onWatch(String pkg, String text) {
        synchronized (watch) {
            for (MmsProto.Document document : watch.dataItems.values()) {
                DataMap item = DataMap.fromByteArray(document.getData());
                if (document.getUrl().contains("/notify/" + pkg + "/")
                        && String.valueOf(item.getString("text_html")).contains(text)) {
                    return item;
                }
            }
            return null;
        }
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private DataMap awaitOnWatch(String pkg, String text) throws Exception {
        idleUntil(() -> onWatch(pkg, text) != null);
        return onWatch(pkg, text);
    }

    @Test
    public void aPostedNotificationReachesTheWatchUnlessItsAppIsBlacklisted() throws Exception {
        post("com.example.chat", 7, "Anna", "Lunch at noon?");
        DataMap item = awaitOnWatch("com.example.chat", "Lunch at noon?");
        assertEquals("com.example.chat", item.getString("torsazo_pkg"));
        assertTrue(item.getString("title_html").contains("Anna"));

        NotificationDataSetting.addAppToBlackList(RuntimeEnvironment.getApplication(), "com.example.chat");
        post("com.example.chat", 8, "Anna", "Still there?");
        post("com.example.mail", 9, "Ben", "Minutes attached");
        assertTrue(awaitOnWatch("com.example.mail", "Minutes attached") != null);
        assertNull(onWatch("com.example.chat", "Still there?"));
    }
}
