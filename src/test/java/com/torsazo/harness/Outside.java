package com.torsazo.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Credentials;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.support.v4.app.NotificationCompat;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torsazo.stream.NCService;
import com.torsazo.stubs.MqttBroker;
import com.torsazo.stubs.Outbox;
import com.torsazo.stubs.PayServer;
import com.torsazo.stubs.UpdateServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import speech.sdk.DeviceIdUtil;
import speech.sdk.ForwardMessageProto;
import speech.sdk.PushProto;

/**
 * The start command's steps for what lies outside the app: other apps (a notification, an
 * incoming SMS, another app's screen answering, Alipay), the phone's own data in the platform's
 * providers (contacts, calendar, media store, all MediaStoreRows), its settings and adb, and the
 * servers' side (a push, a release, the code last mailed or texted); and the permissions granted at
 * install.
 */
public class Outside {
    private static boolean providers;
    private static int nextId;
    private static SocketChannel adb;

    public static void step(Host host, String kind, String arg) throws Exception {
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        switch (kind) {
            case "notify": notify(host, arg); break;
            case "sms": sms(host, key, value); break;
            case "contact": contact(host, key, value); break;
            case "event": event(host, key, Long.parseLong(value)); break;
            case "song": song(host, key, value); break;
            case "picture": picture(host, arg); break;
            case "result": result(host, arg); break;
            case "push": push(host, arg); break;
            case "release":
                // the package is a placeholder file: the release's own text
                UpdateServer.release(key, value, value.getBytes(StandardCharsets.UTF_8));
                break;
            case "config-blacklist": // the config server's blacklist (ConfigServer) is now these apps
                com.torsazo.stubs.ConfigServer.BLACKLIST.clear();
                com.torsazo.stubs.ConfigServer.BLACKLIST.addAll(java.util.Arrays.asList(arg.split(",")));
                break;
            case "code": // the user waits for the mail or text, if it has not come yet
                host.waitFor(null, () -> Outbox.lastCode() != null);
                host.type(arg, Outbox.lastCode());
                break;
            case "alipay-sign": alipaySign(host); break;
            case "setting": // as the developer options set it (adb_enabled: USB debugging)
                android.provider.Settings.Global.putString(host.app().getContentResolver(), key, value);
                break;
            case "adb": System.out.println("adb: sent " + arg.getBytes(StandardCharsets.UTF_8).length + " bytes, received " + adb(host, arg)); break;
            default: throw new IllegalArgumentException("unknown step " + kind);
        }
        host.settle();
    }

    /** Grants what Android grants at install: the requested permissions that the platform defines as normal. */
    static void grantInstallTime(Host host) throws Exception {
        java.util.List<String> requested = java.util.Arrays.asList(host.app().getPackageManager().getPackageInfo(
                host.app().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        android.content.res.XmlResourceParser platform = android.content.res.Resources.getSystem().getAssets()
                .openXmlResourceParser("AndroidManifest.xml");
        String android = "http://schemas.android.com/apk/res/android";
        for (int event = platform.next(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = platform.next()) {
            if (event == org.xmlpull.v1.XmlPullParser.START_TAG && "permission".equals(platform.getName())
                    && requested.contains(platform.getAttributeValue(android, "name"))
                    && (platform.getAttributeIntValue(android, "protectionLevel", 0) & 0xf) == 0) {
                shadowOf(host.app()).grantPermissions(platform.getAttributeValue(android, "name"));
            }
        }
    }

    /**
     * The user gives the app notification access (its listener in the system's settings): the
     * system binds the listener (once) and from then on hands it every notification.
     */
    public static NCService notificationAccess(Host host) {
        if (ShadowSystemNotifications.listener() == null) {
            android.provider.Settings.Secure.putString(host.app().getContentResolver(), "enabled_notification_listeners",
                    new android.content.ComponentName(host.app(), NCService.class).flattenToString());
            NCService listener = Robolectric.buildService(NCService.class).create().get();
            listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
            listener.onListenerConnected();
            ShadowSystemNotifications.listen(listener);
        }
        return (NCService) ShadowSystemNotifications.listener();
    }

    /**
     * notify:PACKAGE?title=T&text=X&actions=A,B: the app PACKAGE posts a notification, which the
     * system hands to this app's notification listener (bound first, as when the user grants
     * notification access). Its content intent opens PACKAGE's launcher screen; each action
     * starts PACKAGE's service with the action PACKAGE.action.NAME. Its key is printed.
     */
    private static void notify(Host host, String spec) throws IOException, InterruptedException {
        notificationAccess(host);
        String pkg = spec.split("\\?")[0];
        if (host.app().getPackageManager().getLaunchIntentForPackage(pkg) == null) {
            StartHarness.install(host, pkg); // the other app is on the phone
        }
        Intent extras = StartHarness.extras(new Intent(), spec);
        Intent open = host.app().getPackageManager().getLaunchIntentForPackage(pkg);
        NotificationCompat.Builder n = new NotificationCompat.Builder(host.app(), "other")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setAutoCancel(true)
                .setContentIntent(android.app.PendingIntent.getActivity(host.app(), ++nextId, open,
                        android.app.PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(extras.getStringExtra("title")).setContentText(extras.getStringExtra("text"));
        for (String action : extras.hasExtra("actions") ? extras.getStringExtra("actions").split(",") : new String[0]) {
            n.addAction(0, action, android.app.PendingIntent.getService(host.app(), ++nextId,
                    new Intent(pkg + ".action." + action).setPackage(pkg), android.app.PendingIntent.FLAG_IMMUTABLE));
        }
        System.out.println("notification key: " // as the watch's item names it, for the watch's steps
                + ShadowSystemNotifications.post(pkg, 10000 + (pkg.hashCode() & 0xfff), null, ++nextId, n.build()));
    }

    /** The notifications that the phone shows (those of notify:, while active): package and title. */
    static java.util.List<String> notifications() {
        java.util.List<String> shown = new java.util.ArrayList<>();
        NotificationListenerService listener = ShadowSystemNotifications.listener();
        for (android.service.notification.StatusBarNotification sbn : listener == null
                ? new android.service.notification.StatusBarNotification[0] : listener.getActiveNotifications()) {
            shown.add(sbn.getPackageName() + " " + sbn.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        }
        return shown;
    }

    /** sms:NUMBER=TEXT: an SMS from NUMBER arrives, one GSM PDU in SMS_RECEIVED as the radio gives it. */
    private static void sms(Host host, String number, String text) {
        com.android.internal.telephony.gsm.SmsMessage.SubmitPdu pdu =
                com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, number, text, System.currentTimeMillis());
        byte[] message = new byte[pdu.encodedMessage.length + 1]; // no service centre: its length 0 first
        System.arraycopy(pdu.encodedMessage, 0, message, 1, pdu.encodedMessage.length);
        host.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{message}).putExtra("format", "3gpp"));
    }

    /** The platform's providers of contacts, calls, calendar and media, as rows (MediaStoreRows). */
    private static Map<String, Object> row(Uri table, Object... pairs) {
        if (!providers) {
            providers = true;
            MediaStoreRows.install();
            Robolectric.setupContentProvider(MediaStoreRows.class, ContactsContract.AUTHORITY);
            Robolectric.setupContentProvider(MediaStoreRows.class, CallLog.AUTHORITY);
            Robolectric.setupContentProvider(MediaStoreRows.class, CalendarContract.AUTHORITY);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("_id", (long) ++nextId);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        MediaStoreRows.add(table, row);
        return row;
    }

    /** contact:NAME=NUMBER: a contact with a mobile number, in the contacts provider. */
    private static void contact(Host host, String name, String number) {
        Object id = row(ContactsContract.Contacts.CONTENT_URI, "display_name", name, "starred", 0).get("_id");
        row(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", id, "display_name", name,
                "data1", number, "data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "sort_key", name);
        host.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    /** event:TITLE=MINUTES: an hour-long event in the calendar, starting MINUTES from now. */
    private static void event(Host host, String title, long minutes) {
        long start = System.currentTimeMillis() + minutes * 60000;
        row(CalendarContract.Events.CONTENT_URI, "title", title, "dtstart", start, "dtend", start + 3600000,
                "hasAlarm", 0L, "deleted", 0);
        host.app().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
    }

    /** song:TITLE=ARTIST: a song file (3 minutes, placeholder bytes) under Music/, in the media store. */
    private static void song(Host host, String title, String artist) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64 * 1024]);
        }
        row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file.getAbsolutePath(), "title", title,
                "artist", artist, "album", "", "duration", 180000L, "_size", file.length(),
                "date_added", System.currentTimeMillis() / 1000, "is_music", 1);
        host.app().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    /** picture:NAME: a photo (a plain blue PNG) under DCIM/, in the media store; prints its URI. */
    private static void picture(Host host, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> row = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file.getAbsolutePath(),
                "_display_name", file.getName(), "mime_type", "image/png",
                "date_modified", System.currentTimeMillis() / 1000);
        host.app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        System.out.println("media store: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + row.get("_id"));
    }

    /**
     * result:OK?key=value&... (or CANCELED): the other app's screen that the top activity started
     * last for a result answers, with string extras and data=URI as its data. A crop screen
     * (com.android.camera.action.CROP) first writes the picture it was given, scaled to outputX by
     * outputY, to its "output" file, as a crop app does.
     */
    private static void result(Host host, String spec) throws IOException {
        Intent asked = host.outside.get(host.outside.size() - 1);
        Intent data = StartHarness.extras(new Intent(), spec);
        if (data.hasExtra("data")) {
            data.setData(Uri.parse(data.getStringExtra("data"))).removeExtra("data");
        }
        boolean ok = spec.startsWith("OK");
        if (ok && "com.android.camera.action.CROP".equals(asked.getAction()) && asked.hasExtra("output")) {
            Bitmap picture;
            try (java.io.InputStream in = host.app().getContentResolver().openInputStream(asked.getData())) {
                picture = BitmapFactory.decodeStream(in);
            }
            Bitmap cropped = Bitmap.createScaledBitmap(picture, asked.getIntExtra("outputX", picture.getWidth()),
                    asked.getIntExtra("outputY", picture.getHeight()), true);
            try (FileOutputStream out = new FileOutputStream(((Uri) asked.getParcelableExtra("output")).getPath())) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Activity top = host.top();
        away(top);
        shadowOf(top).receiveResult(asked, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(top);
    }

    /** The top activity goes behind another app's screen and comes back, up to its onStart. */
    private static void away(Activity top) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(top);
        instrumentation.callActivityOnStop(top);
        instrumentation.callActivityOnRestart(top);
        instrumentation.callActivityOnStart(top);
    }

    /**
     * alipay-sign: in the Alipay app that the app opened (its alipays: link), the user signs the
     * agreement page (PayServer, for the page's wwid) and comes back to the app.
     */
    private static void alipaySign(Host host) {
        for (int i = host.outside.size() - 1; i >= 0; i--) {
            Uri link = host.outside.get(i).getData();
            if (link != null && "alipays".equals(link.getScheme())) {
                PayServer.sign(Uri.parse(link.getQueryParameter("url")).getQueryParameter("wwid"));
                break;
            }
        }
        away(host.top());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.top());
    }

    /**
     * adb:TEXT: adb sends TEXT to the phone's abstract local socket /adb-hub, which the phone's
     * adbd (shell, uid 2000) connects to for it the first time (within 10 s, while the hub comes
     * up; the connection stays); returns what comes back within 10 s, up to as many bytes as were
     * sent.
     */
    public static String adb(Host host, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; adb == null; host.settle(), Thread.sleep(10)) {
            try {
                adb = ShadowSystemLocalSockets.connect("/adb-hub", new Credentials((int) ProcessHandle.current().pid(), 2000, 2000));
                adb.configureBlocking(false);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("nothing listens on /adb-hub", e);
                }
            }
        }
        ByteBuffer sent = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        ByteBuffer back = ByteBuffer.allocate(sent.capacity());
        for (long end = System.currentTimeMillis() + 10_000; back.hasRemaining() && System.currentTimeMillis() < end; ) {
            adb.write(sent);
            if (adb.read(back) < 0) { // the hub ended the connection
                adb.close();
                adb = null;
                break;
            }
            host.settle();
            Thread.sleep(10);
        }
        return new String(back.array(), 0, back.position(), StandardCharsets.UTF_8);
    }

    /**
     * push:JSON: the push server sends this app the push whose content is JSON (title, content,
     * action), through the broker on the phone's topic; the push is for the watch (forwarded by the
     * phone's push service) when the JSON's needForward is true.
     */
    private static void push(Host host, String content) throws IOException, org.json.JSONException {
        String deviceId = DeviceIdUtil.getDeviceId(host.app());
        System.out.println("push: to " + MqttBroker.publish(deviceId, pushMessage(host.app(), deviceId,
                "push-" + ++nextId, content, 0,
                new org.json.JSONObject(content).optBoolean("needForward"))) + " subscriber(s)");
    }

    /** The push server's message on the device's topic: a push of content (JSON) for this app. */
    public static byte[] pushMessage(android.content.Context app, String deviceId, String id, String content,
            long expiresAt, boolean needForward) {
        PushProto.PushMessage push = new PushProto.PushMessage();
        push.packageName = app.getPackageName();
        push.messageId = id;
        push.content = content;
        push.expiresAt = expiresAt;
        push.needForward = needForward;
        ForwardMessageProto.ForwardMessage message = new ForwardMessageProto.ForwardMessage();
        message.sender = "push-server";
        message.receiver = deviceId;
        message.path = "/push";
        message.data = PushProto.PushMessage.toByteArray(push);
        return ForwardMessageProto.ForwardMessage.toByteArray(message);
    }
}
