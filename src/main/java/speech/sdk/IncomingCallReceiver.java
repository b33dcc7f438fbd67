/*
 * Handles messages about an incoming phone call and dispatches on the message path to end, answer
 * or silence the call, send a quick-reply SMS, or set up a reminder. The quick-reply and
 * remind-leave paths end the call first and then unmarshal a parcelable payload. A reminder stores
 * the last known location and registers a LocationWatcher. Once the device has moved more than
 * 1000 from that point, measured by LocationUtil.getShortDistance, the watcher removes itself and
 * posts a notification that opens RemindCallActivity. Silencing saves the prior ringer mode and
 * ring volume in static fields and then forces silent mode several times.
 */
package speech.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.torsazo.companion.R;
import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.apps.call.RemindCallActivity;
import com.torsazo.wear.contacts.ContactInfo;
import com.torsazo.wear.contacts.MessageInfo;
import com.torsazo.wear.util.LocationUtil;
import com.torsazo.wear.util.ParcelableUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Message receiver for incoming call.
 */
public class IncomingCallReceiver implements MessageTargetReceiver {

    /**
     * Ringer mode captured by silencePhone just before it switches to silent; static, so shared by
     * all instances.
     */
    public static int savedRingerMode;
    /**
     * Ring stream volume captured alongside the ringer mode.
     */
    public static int savedVolume;
    /**
     * This class only sets it to true, so while it stays true every later silence request returns
     * at once.
     */
    public static boolean silencing;
    NotificationManager mNotifyManager;
    /**
     * Set in requestLocation and used by LocationWatcher to unregister itself.
     */
    private LocationManager locationManager;
    /**
     * Overwritten by each incoming message; showRemindNotification later uses whichever context
     * was stored last.
     */
    private Context context;

    @SuppressWarnings("deprecation")
    @Override
    public void receiveMessage(MessageDispatcher.MessageContext msgContext) {
        String path = msgContext.getMessageEvent().getPath();
        context = msgContext.getContext();

        Logger2.debug("InCallingReceiver","Path: " + path);

        if ("/incomingcall/incoming_call/quick_reply".equals(path)) {
            endCall(msgContext.getContext());
            handleQuickReply(msgContext);
        } else if ("/incomingcall/incoming_call/reject_call_action".equals(path)
                || "/incomingcall/incoming_call/remind_time_action".equals(path)) {
            // Reject and remind-time share this branch; both only end the call. Paths matching no
            // branch are ignored.
            endCall(msgContext.getContext());
        } else if ("/incomingcall/incoming_call/answer_call_action".equals(path)) {
            answerCall(msgContext.getContext());
        } else if ("/incomingcall/incoming_call/silent_phone_action".equals(path)) {
            silencePhone(msgContext.getContext());
        } else if ("/incomingcall/incoming_call/remind_leave_action".equals(path)) {
            endCall(msgContext.getContext());
            handleRemindLeave(msgContext);
        }
    }

    /**
     * Holds the contact to remind about and the reference point taken when the reminder was
     * requested.
     */
    class LocationWatcher implements LocationListener2 {
        private GeoPoint2 location;
        private ContactInfo contact;

        public LocationWatcher(ContactInfo contact, GeoPoint2 location) {
            this.contact = contact;
            this.location = location;
        }

        @Override
        public void onLocationChanged(SpeechLocation speechLocation) {
            GeoPoint2 geoPoint = speechLocation.getDetail();
            double distance = LocationUtil.getShortDistance(
                    location.getLng(),
                    location.getLat(),
                    geoPoint.getLng(),
                    geoPoint.getLat());

            // The watcher removes itself before notifying, so further location updates do not post
            // the reminder again.
            if (distance > 1000) {
                locationManager.removeListener(this);
                showRemindNotification(contact);
            }
        }

        @Override
        public void onLocationFailed() {
            Logger2.error("InCallingReceiver", "onFail");
        }
    }

    /**
     * If the message or the number is empty, nothing is sent; the call was already ended by the
     * caller.
     */
    private void handleQuickReply(MessageDispatcher.MessageContext msgContext) {
        byte[] data = msgContext.getMessageEvent().getData();
        MessageInfo msgInfo = ParcelableUtils.unmarshall(data, MessageInfo.CREATOR);
        String message = msgInfo.getMessage();
        String number = msgInfo.getNumber();
        Logger2.debug("InCallingReceiver" , "message = " + message + ", number = " + number);
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(number)) {
            return;
        } else {
            sendSms(msgContext.getContext(), message, number);
        }
    }

    @SuppressWarnings("deprecation")
    private void handleRemindLeave(MessageDispatcher.MessageContext msgContext) {
        byte[] data = msgContext.getMessageEvent().getData();
        ContactInfo info = ParcelableUtils.unmarshall(data, ContactInfo.CREATOR);
        requestLocation(info);
    }

    /**
     * An empty number stops here with no watcher registered. The last known location becomes the
     * reference point that the distance is measured from.
     */
    private void requestLocation(ContactInfo info) {
        String number = info.getNumber();
        Logger2.debug("InCallingReceiver", "number = " + number);
        if (TextUtils.isEmpty(number)) {
            return;
        }

        locationManager = LocationManager.getInstance();
        SpeechLocation location = locationManager.getLastLocation();
        Logger2.debug("InCallingReceiver","location = " + location.toLocationString());
        GeoPoint2 geoPoint = location.getDetail();
        LocationWatcher watcher = new LocationWatcher(info, geoPoint);
        locationManager.addListener(watcher);
    }

    /**
     * The title is "name number" when a name exists, for example "Ann 5551234", and otherwise just
     * the number. The same id serves as the PendingIntent request code and the notification id,
     * and the tag includes the number, so a new reminder for the same number replaces the old one.
     * FLAG_CANCEL_CURRENT makes the intent carry the current number extra.
     */
    public void showRemindNotification(ContactInfo info) {
        String number = info.getNumber();
        String name = info.getName();
        String title = (!TextUtils.isEmpty(name)) ? (name + " " + number) : number;

        int notifyId = notificationIdFromNumber(number);

        Logger2.debug("InCallingReceiver", "show notifiId =" + notifyId);

        Intent intent = new Intent(context, RemindCallActivity.class);
        intent.putExtra("number", number);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, notifyId,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = NotificationListenerHelper.createNotificationBuilder(
                "notification_call_id", "notification_call_name");
        builder.setSmallIcon(R.drawable.call)
                .setContentTitle(context.getResources().getString(R.string.remind_call))
                .setContentText(title)
                .setContentIntent(pIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setAutoCancel(true);

        String tag = "incall_notifi" + number;
        mNotifyManager.notify(tag, notifyId, builder.build());
    }

    /**
     * Numbers shorter than 5 characters get id 1. Otherwise the last four characters are parsed,
     * so "13800138000" gives 8000 and "...0042" gives 42. A tail that is not numeric, such as
     * "12ab", fails to parse and leaves the id at 1.
     */
    private int notificationIdFromNumber(String number) {
        int id = 1;
        int length = number.length();
        if (length < 5) {
            return id;
        }
        String lastFour = number.substring(length - 4, length);
        try {
            id = Integer.parseInt(lastFour);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }


    /**
     * On API 23 and later without notification policy access, the user is sent to that settings
     * page and the ringer is left unchanged.
     */
    @SuppressWarnings("deprecation")
    private void silencePhone(Context context) {
        if (silencing) {
            return;
        }
        silencing = true;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager
                .isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            final AudioManager audioManager = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);

            // Saved before any change so the previous mode and volume can be restored later.
            savedRingerMode = audioManager.getRingerMode();
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            Logger2.debug("InCallingReceiver", "origin mode " + savedRingerMode + " origin volumn "
                    + savedVolume + " we need to silentPhone.");

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            final Handler handler = new Handler();
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // incrementAndGet starts at 1 and the loop stops at 5, so there are at most
                    // four attempts 200 ms apart. Retrying ends as soon as the ringer reads silent
                    // or silencing is cleared.
                    if (silencing && atomicInteger.incrementAndGet() < 5) {
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            Logger2.debug("InCallingReceiver", "Try the method silent at " + String
                                    .valueOf(atomicInteger));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            // The volume is only set to 0 when it was not 0 already.
                            if (savedVolume != 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                            }
                            handler.postDelayed(this, 200);
                        }
                    }
                }
            });
        }
    }

    /**
     * divideMessage splits long text into SMS-sized parts, which are sent one by one with no
     * delivery intents. The full text is then written once to the outbox with read=1 and type=2.
     * Any exception is logged and swallowed, and parts already sent stay sent.
     */
    @SuppressWarnings("deprecation")
    private void sendSms(Context context, String message, String number) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            for (String part : parts) {
                smsManager.sendTextMessage(number, null, part, null, null);
            }

            ContentValues values = new ContentValues();
            values.put("date", System.currentTimeMillis());
            values.put("read", 1);
            values.put("type", 2);
            values.put("address", number);
            values.put("body", message);

            context.getContentResolver().insert(SmsContract.OUTBOX_URI, values);
        } catch (Exception e) {
            Logger2.error("InCallingReceiver", "Failed to send a text message:  " + e);
        }
    }

    /**
     * Delegates to the TelephonyInterface chosen for this context.
     */
    private void answerCall(Context context) {
        if (context != null) {
            TelephonyInterfaces.get(context).answerCall();
        } else {
            Logger2.error("InCallingReceiver", "Can't answer call since application context is null...");
        }
    }

    /**
     * Exceptions are caught so that a failure to end the call does not stop the quick-reply or
     * reminder step that follows.
     */
    private void endCall(Context context) {
        if (context != null) {
            try {
                TelephonyInterfaces.get(context).endCall();
            } catch (Exception e) {
                Logger2.debug("InCallingReceiver", "Error occur when endCall, ", e);
            }
        } else {
            Logger2.error("InCallingReceiver", "Can't end call since application context is null...");
        }
    }
}
