/*
 * Drives the app's notification listener and NService against a StandInWatch over WatchLink:
 * posted notifications are checked as /notify data items on the watch, and messages the watch
 * sends back are checked by their effects on the phone. The Before method installs the link,
 * starts and pairs the watch, waits for TransmitionClient to connect and binds NCService; the
 * After method disconnects and uninstalls. onWatch reads the watch's data items under the watch's
 * lock, and awaitOnWatch polls it through Host.waitFor. watchSends sends a message from the watch
 * carrying this app's package name and signature.
 */
package com.torsazo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;

import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.harness.Host;
import com.torsazo.harness.Outside;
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
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import speech.sdk.DataMap;
import speech.sdk.MmsProto;
import speech.sdk.SignatureDigests;
import speech.sdk.StartupHelper;

/**
 * Notifications of other apps go to the stand-in watch as /notify data items, through the
 * app's notification listener (NCService) and NService.
 */
@RunWith(RobolectricTestRunner.class)
public class NServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:77";
    private StandInWatch watch;
    private NCService listener;
    private final Host host = new Host();

    @Before
    public void connect() throws Exception {
        WatchLink.install();
        watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", "watch-node-3");
        WatchLink.pair(ADDRESS, "Ticwatch 3");
        // Tests send nothing until TransmitionClient reports a connection, so no message is lost
        // to a link still coming up.
        host.waitFor(null, () -> TransmitionClient.getInstance().isConnected());
        // the system binds the listener once the user has granted notification access
        listener = Robolectric.buildService(NCService.class).create().get();
        listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
    }

    @After
    public void stop() {
        watch.disconnect();
        WatchLink.uninstall();
    }

    /**
     * Builds a notification with just a title and text, registers it as active on the listener's
     * shadow, and hands the resulting StatusBarNotification to onNotificationPosted.
     */
    private void post(String pkg, int id, String title, String text) {
        Notification n = new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText(text).build();
        String key = shadowOf(listener).addActiveNotification(pkg, id, n);
        listener.onNotificationPosted(listener.getActiveNotifications(new String[]{key})[0]);
    }

    /** The /notify item of pkg on the watch whose text holds text, or null. */
    private DataMap onWatch(String pkg, String text) {
        // Locked on the watch object, as every read of the watch's data items in this test is.
        synchronized (watch) {
            for (MmsProto.Document document : watch.dataItems.values()) {
                DataMap item = DataMap.fromByteArray(document.getData());
                // Matches by the /notify/<pkg>/ url segment and by text_html; String.valueOf turns
                // a missing text_html into "null" instead of throwing.
                if (document.getUrl().contains("/notify/" + pkg + "/")
                        && String.valueOf(item.getString("text_html")).contains(text)) {
                    return item;
                }
            }
            return null;
        }
    }

    private DataMap awaitOnWatch(String pkg, String text) throws Exception {
        // Waits until the item exists, then looks it up once more to return it.
        host.waitFor(null, () -> onWatch(pkg, text) != null);
        return onWatch(pkg, text);
    }

    /**
     * The watch runs a notification's action with a typed reply, opens it on the phone (its
     * content intent fires, and as it auto-cancels it goes, from the watch too), and dismisses another (it goes).
     */
    @Test
    public void theWatchsActionOpenAndDismissReachTheNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupHelper.init(app);
        List<Intent> fired = new CopyOnWriteArrayList<>();
        // Records the reply action's and the content intent's broadcasts in the order they fire.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fired.add(intent);
            }
        }, new IntentFilter("chat.REPLY") {{ addAction("chat.OPEN"); }});
        // The reply action carries a RemoteInput keyed reply_text, which the watch's action
        // message fills in.
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        Notification n = new NotificationCompat.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_email).setAutoCancel(true)
                .setContentTitle("Anna").setContentText("Lunch at noon?")
                .setContentIntent(PendingIntent.getBroadcast(app, 1, new Intent("chat.OPEN"), 0))
                .addAction(new NotificationCompat.Action.Builder(0, "Reply",
                        PendingIntent.getBroadcast(app, 2, new Intent("chat.REPLY"), 0)).addRemoteInput(input).build())
                .build();
        // Posted by hand instead of with post because it needs auto-cancel, a content intent and
        // an action.
        String key = shadowOf(listener).addActiveNotification("com.example.chat", 7, n);
        listener.onNotificationPosted(listener.getActiveNotifications(new String[]{key})[0]);
        DataMap item = awaitOnWatch("com.example.chat", "Lunch at noon?");
        post("com.example.mail", 9, "Ben", "Minutes attached");
        awaitOnWatch("com.example.mail", "Minutes attached");

        // The action message echoes the watch item's pkg, key and id, picks action 0, and puts the
        // typed reply under the RemoteInput's key.
        DataMap action = new DataMap();
        action.putString("torsazo_pkg", item.getString("torsazo_pkg"));
        action.putString("torsazo_key", item.getString("torsazo_key"));
        action.putInt("torsazo_id", item.getInt("torsazo_id"));
        action.putInt("action_index", 0);
        DataMap results = new DataMap();
        results.putString("reply_text", "Yes");
        action.putDataMap("remote_input_results", results);
        watchSends("/notify/notification_send_action", action.toByteArray());
        host.waitFor(null, () -> !fired.isEmpty());
        assertEquals("chat.REPLY", fired.get(0).getAction());
        // The reply arrives in the broadcast as a RemoteInput result.
        assertEquals("Yes", RemoteInput.getResultsFromIntent(fired.get(0)).getCharSequence("reply_text").toString());

        // Open on phone is JSON with the package, notification id and key.
        watchSends("/notify/notification_open_on_phone", ("{\"packageName\":\"com.example.chat\",\"id\":7,\"key\":\""
                + item.getString("torsazo_key") + "\"}").getBytes());
        host.waitFor(null, () -> fired.size() > 1);
        assertEquals("chat.OPEN", fired.get(1).getAction());
        // Auto-cancel removes the chat notification once its content intent fires, leaving only
        // the mail one.
        host.waitFor(null, () -> listener.getActiveNotifications().length == 1);
        host.waitFor(watch, () -> onWatch("com.example.chat", "Lunch at noon?") == null); // the listener heard its cancel

        String mail = null;
        synchronized (watch) {
            for (String url : watch.dataItems.keySet()) {
                // Keeps the last matching url, cut to start at /notify/; mail stays null if
                // nothing matches.
                mail = url.contains("/notify/com.example.mail/") ? url.substring(url.indexOf("/notify/")) : mail;
            }
        }
        // Deleting the item on the watch is its dismiss; the listener then cancels the
        // notification on the phone.
        watch.deleteDataItem(mail);
        host.waitFor(null, () -> listener.getActiveNotifications().length == 0);
        assertEquals(0, listener.getActiveNotifications().length);
    }

    /** The watch blacklists an app (its later notifications stay on the phone) and replies by SMS. */
    @Test
    public void theWatchsBlacklistAndSmsReplyTakeEffect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupHelper.init(app);
        // Both messages are JSON bytes and both are sent before either effect is awaited.
        watchSends("/notify/notification_add_black_list", "{\"packageName\":\"com.example.chat\"}".getBytes());
        watchSends("/notify/notification_reply_sms", "{\"number\":\"+31641600986\",\"body\":\"On my way\"}".getBytes());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The SMS goes through the default SmsManager, whose shadow records the last text sent.
        host.waitFor(null, () -> sms.getLastSentTextMessageParams() != null);
        assertEquals("+31641600986", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", sms.getLastSentTextMessageParams().getText());

        // The blacklist must be stored before the chat notification is posted, or that
        // notification would be posted while still allowed.
        host.waitFor(null, () -> NotificationDataSetting.getBlacklistPackageName(app).contains("com.example.chat"));
        post("com.example.chat", 8, "Anna", "Still there?");
        post("com.example.mail", 9, "Ben", "Minutes attached");
        // The mail item is awaited first, so the chat notification posted before it has had its
        // turn when its absence is checked.
        assertTrue(awaitOnWatch("com.example.mail", "Minutes attached") != null);
        assertNull(onWatch("com.example.chat", "Still there?"));
    }

    private void watchSends(String path, byte[] data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every watch message carries this app's package name and its signature from
        // SignatureDigests.
        watch.sendMessage(path, data, app.getPackageName(),
                SignatureDigests.getAppKey(app, app.getPackageName()).signature);
    }

    @Test
    public void aPostedNotificationReachesTheWatchUnlessItsAppIsBlacklisted() throws Exception {
        post("com.example.chat", 7, "Anna", "Lunch at noon?");
        DataMap item = awaitOnWatch("com.example.chat", "Lunch at noon?");
        assertEquals("com.example.chat", item.getString("torsazo_pkg"));
        assertTrue(item.getString("title_html").contains("Anna"));

        // The blacklist is written straight through NotificationDataSetting here, not through a
        // watch message.
        NotificationDataSetting.addAppToBlackList(RuntimeEnvironment.getApplication(), "com.example.chat");
        post("com.example.chat", 8, "Anna", "Still there?");
        post("com.example.mail", 9, "Ben", "Minutes attached");
        assertTrue(awaitOnWatch("com.example.mail", "Minutes attached") != null);
        assertNull(onWatch("com.example.chat", "Still there?"));
    }

    /**
     * The SMS switch of the notification settings: an SMS before it is left to the SMS app; once
     * it is on, an SMS reaches the watch as the app's SMS notification.
     */
    @Test
    public void anSmsReachesTheWatchOnlyOnceTheSmsSwitchIsOn() throws Exception {
        // Grants notification access and opens the notification settings screen, where the SMS
        // switch lives.
        Outside.notificationAccess(host);
        host.start(new Intent(host.app(), com.torsazo.companion.NotificationActivity.class));
        // The sms step takes number=body as an incoming SMS.
        Outside.step(host, "sms", "+31641600986=Before the switch");
        // A second passes, so the first SMS has had time to reach the watch if it were going to.
        host.elapse(1000);
        String pkg = host.app().getPackageName();
        assertNull(onWatch(pkg, "Before the switch"));
        host.click("switch_sms");
        Outside.step(host, "sms", "+31641600987=After the switch");
        awaitOnWatch(pkg, "After the switch");
        // The SMS from before the switch is not sent late once the switch is on.
        assertNull(onWatch(pkg, "Before the switch"));
    }

    /** Two apps' notifications: the watch runs one's action and opens the other on the phone. */
    @Test
    public void theWatchRunsAnAppsActionAndOpensAnotherApp() throws Exception {
        StartupHelper.init(host.app());
        // Each notify step takes a package with title, text and optional comma-separated actions
        // as query parameters.
        Outside.step(host, "notify", "com.example.chat?title=Ann&text=Lunch?&actions=Reply,Mute");
        Outside.step(host, "notify", "com.example.mail?title=Ben&text=Minutes attached");
        DataMap chat = awaitOnWatch("com.example.chat", "Lunch?");
        DataMap mail = awaitOnWatch("com.example.mail", "Minutes attached");
        // The chat item itself is sent back as the action message, since it already holds pkg, key
        // and id.
        watchSends("/notify/notification_send_action", chat.toByteArray()); // its first action
        watchSends("/notify/notification_open_on_phone", ("{\"packageName\":\"com.example.mail\",\"key\":\""
                + mail.getString("torsazo_key") + "\"}").getBytes());
        // Opening on the phone starts the mail app, and host.outside records that start.
        host.waitFor(null, () -> !host.outside.isEmpty());
        assertEquals("com.example.mail", host.outside.get(0).getComponent().getPackageName());
        // The action runs as a started service; the loop skips any other started services until
        // the chat app's Reply action.
        Intent action = shadowOf(host.app()).getNextStartedService();
        while (action != null && !"com.example.chat.action.Reply".equals(action.getAction())) {
            action = shadowOf(host.app()).getNextStartedService();
        }
        assertEquals("com.example.chat", action.getPackage());
    }
}
