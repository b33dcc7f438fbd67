/*
 * Combines permission and version checks with the SMS paths built on them. saveMessage stores an
 * incoming SMS and posts one notification per sender, which carries a reply action. sendReply
 * sends through send, marks the stored SMS read and cancels that notification with the same tag
 * and id. send stores a sent-box row first and then hands the text to SmsManager, which reports to
 * SmsReceiver. loadLatestMms builds a ReceivedSms from the MMS provider.
 */
package speech.sdk;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.torsazo.companion.R;
import com.torsazo.stream.sms.SmsReceiver;
import com.torsazo.stream.sms.SmsReceiverService;

import java.util.ArrayList;

/**
 * Runtime permission checks, and the platform checks that the SMS code makes before it reads or
 * sends messages.
 */
public class PermissionUtils {

    /**
     * Granted only when ContextCompat returns PERMISSION_GRANTED; anything else counts as not
     * granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when every permission of the list is granted. */
    public static boolean checkPermissions(Context context, String... permissions) {
        // Stops at the first missing permission; an empty list returns true.
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return checkPermissions(context, permissions);
    }

    /** Whether this app may send SMS (the quick replies are sent as SMS). */
    public static boolean hasPermission() {
        // Uses the application context from AppContext, so it can be called without a Context at
        // hand.
        return checkPermission(AppContext.get(), Manifest.permission.SEND_SMS);
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Set on this app's own SMS notifications; NService forwards them as "com.torsazo.op.sms". */
    private static final String EXTRA_SMS = "extra.sms";
    /**
     * The tag is this prefix plus the sender's address and the id is fixed. A new SMS from the
     * same address therefore replaces that sender's notification, while other senders keep their
     * own.
     */
    private static final String SMS_NOTIFICATION_TAG = "sms:";
    private static final int SMS_NOTIFICATION_ID = 3000;
    private static final Uri SENT_URI = Uri.parse("content://sms/sent");
    private static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");

    public static boolean isSmsNotification(Context context, Notification notification) {
        // Only notifications that saveMessage built carry this flag, so any other notification, or
        // one without extras, gives false.
        Bundle extras = NotificationCompat.getExtras(notification);
        return extras != null && extras.getBoolean(EXTRA_SMS, false);
    }

    /**
     * With the SMS switch on, this app takes the incoming SMS itself (SmsReceiver) and NService
     * leaves the default SMS app's notifications out.
     */
    public static void onSmsSwitchChanged(Application app, boolean on) {
        // Turns the SmsReceiver component on or off in the package manager; DONT_KILL_APP keeps
        // the app's process running through the change.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, SmsReceiver.class),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Before KitKat the platform has no parser for the SMS_RECEIVED intent. */
    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        String format = intent.getStringExtra("format");
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            // From Android M the format string is passed to the parser; older versions use the
            // single-argument createFromPdu.
            messages[i] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? SmsMessage.createFromPdu((byte[]) pdus[i], format)
                    : SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return messages;
    }

    /**
     * Saves the message in the inbox (the system keeps it only when this app is the default SMS
     * app) and shows it as this app's SMS notification, which goes on to the watch with a reply
     * action offering the quick replies.
     */
    public static void saveMessage(Context context, ReceivedSms message) {
        ContentValues values = new ContentValues();
        values.put("address", message.getAddress());
        values.put("body", message.getBody());
        values.put("date", message.getDate());
        // Stored as unread.
        values.put("read", 0);
        values.put("type", 1);
        Uri uri = context.getContentResolver().insert(SmsContract.INBOX_URI, values);
        // When the insert returns no row, smsId is -1, and sendReply then skips marking a row
        // read, because it requires an id above 0.
        long smsId = uri == null ? -1 : ContentUris.parseId(uri);

        Intent reply = new Intent(context, SmsReceiverService.class)
                .setAction("torsazo.action.SMS_REPLY")
                .putExtra("torsazo.number", message.getAddress())
                .putExtra("torsazo.id", smsId);
        // The request code is the address's hash, so each sender gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the reply carries the
        // newest SMS id for that sender.
        PendingIntent replyIntent = PendingIntent.getService(context, message.getAddress().hashCode(),
                reply, PendingIntent.FLAG_UPDATE_CURRENT);
        // The choices offered for the reply are the stored quick replies, in their saved order.
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(context.getString(R.string.sms_reply))
                .setChoices(loadQuickReplies(context))
                .build();
        // Tapping the notification opens a view of the sender's sms: URI.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + message.getAddress())), 0);
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_SMS, true);
        // The flag bundle is added below, so isSmsNotification can later recognise this
        // notification.
        Notification notification = NotificationListenerHelper.createNotificationBuilder(
                "notification_sms_id", "notification_sms_name")
                .setSmallIcon(R.drawable.tic)
                .setContentTitle(message.getAddress())
                .setContentText(message.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setWhen(message.getDate())
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .addAction(new NotificationCompat.Action.Builder(0,
                        context.getString(R.string.sms_reply), replyIntent)
                        .addRemoteInput(remoteInput).build())
                .addExtras(extras)
                .build();
        NotificationManagerCompat.from(context).notify(SMS_NOTIFICATION_TAG + message.getAddress(),
                SMS_NOTIFICATION_ID, notification);
    }

    /**
     * Reads the quick-message texts sorted by quickmessage_order. A null cursor gives an empty
     * array, so the reply then offers no choices.
     */
    private static CharSequence[] loadQuickReplies(Context context) {
        ArrayList<CharSequence> replies = new ArrayList<CharSequence>();
        Cursor c = context.getContentResolver().query(SmsProvider.QuickMessages.CONTENT_URI,
                new String[] {"quickmessage_message"}, null, null, "quickmessage_order");
        if (c != null) {
            while (c.moveToNext()) {
                replies.add(c.getString(0));
            }
            c.close();
        }
        return replies.toArray(new CharSequence[0]);
    }

    /** The newest MMS of the last minute in the inbox, once the system has stored it; else null. */
    public static ReceivedSms loadLatestMms(Context context) {
        // The MMS date column is in seconds (hence the multiplication by 1000 below), so the
        // cutoff is taken in seconds too: at 120000 ms it is 120 - 60 = 60.
        long since = System.currentTimeMillis() / 1000 - 60;
        Cursor c = context.getContentResolver().query(MMS_INBOX_URI, new String[] {"_id", "date", "sub"},
                "date >= ?", new String[] {String.valueOf(since)}, "date desc");
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String id = c.getString(0);
            long date = c.getLong(1) * 1000;
            // The sub column starts the body, and a null one starts it empty.
            String body = c.getString(2) == null ? "" : c.getString(2);
            String address = null;
            // Takes the first address row of this MMS whose type matches the filter; when there is
            // none, the address stays null.
            Cursor addr = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
                    new String[] {"address"}, "type = ?", new String[] {"137"}, null);
            if (addr != null) {
                if (addr.moveToFirst()) {
                    address = addr.getString(0);
                }
                addr.close();
            }
            // Appends each non-null text/plain part of this MMS on its own line: a sub of "Hi"
            // with parts "a" and "b" gives "Hi\na\nb".
            Cursor part = context.getContentResolver().query(Uri.parse("content://mms/part"),
                    new String[] {"text"}, "mid = ? and ct = ?", new String[] {id, "text/plain"}, null);
            if (part != null) {
                while (part.moveToNext()) {
                    if (part.getString(0) != null) {
                        body = body.isEmpty() ? part.getString(0) : body + "\n" + part.getString(0);
                    }
                }
                part.close();
            }
            // Falls back to the platform's unknown-name string when no address was found.
            return new ReceivedSms(address == null ? context.getString(android.R.string.unknownName)
                    : address, body, date);
        } finally {
            c.close();
        }
    }

    /** Sends a reply to the SMS notification, marks that SMS read and takes its notification away. */
    public static void sendReply(Context context, String number, String body, long smsId) {
        sendReply(context, number, body);
        // Only a stored id above 0 is marked read, so the -1 from a failed insert is skipped.
        if (smsId > 0) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            context.getContentResolver().update(ContentUris.withAppendedId(SmsContract.SMS_URI, smsId),
                    values, null, null);
        }
    }

    public static void sendReply(Context context, String number, String body) {
        sendSms(context, number, body);
        // Cancels with the same tag and id that saveMessage used, which removes that sender's
        // notification.
        NotificationManagerCompat.from(context).cancel(SMS_NOTIFICATION_TAG + number, SMS_NOTIFICATION_ID);
    }

    /** SmsManager takes a message id from Android 11 on. */
    public static boolean canSendWithId() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static void sendSms(Context context, String number, String body) {
        // Passing a null id makes send use the SmsManager overloads without a message id.
        send(context, number, body, null);
    }

    public static void sendSmsWithId(Context context, String number, String body, long messageId) {
        send(context, number, body, messageId);
    }

    /**
     * Keeps the message in the sent box as queued; SmsReceiver gets the radio's result
     * (com.android.mms.transaction.MESSAGE_SENT) and SmsReceiverService records it on that row.
     */
    private static void send(Context context, String number, String body, Long messageId) {
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        values.put("type", 6);
        Uri uri = context.getContentResolver().insert(SENT_URI, values);
        // The inserted row's URI is the intent's data, so SmsReceiver knows which row the result
        // belongs to. Intents with different data are distinct, so each message gets its own
        // broadcast PendingIntent.
        Intent sent = new Intent("com.android.mms.transaction.MESSAGE_SENT", uri, context, SmsReceiver.class);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent, 0);
        SmsManager smsManager = SmsManager.getDefault();
        // calculateLength's first element is the number of SMS parts the body needs; above 1, the
        // text is split and sent as a multipart message.
        if (SmsMessage.calculateLength(body, false)[0] > 1) {
            ArrayList<String> parts = smsManager.divideMessage(body);
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            // The same sent intent is given for each part, so one broadcast per part can reach
            // SmsReceiver.
            for (int i = 0; i < parts.size(); i++) {
                sentIntents.add(sentIntent);
            }
            // Only a non-null id chooses the overloads that take a message id.
            if (messageId != null) {
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null, messageId);
            } else {
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
            }
        } else if (messageId != null) {
            smsManager.sendTextMessage(number, null, body, sentIntent, null, messageId);
        } else {
            smsManager.sendTextMessage(number, null, body, sentIntent, null);
        }
    }
}
