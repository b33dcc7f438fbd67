/*
 * Feeds the phone analytics pipeline from three sources: log messages that arrive on the "/log"
 * message path, location updates, and the stored account's ids. init must run before getInstance
 * or getUploader return anything usable. Construction runs setup, which obtains PhoneAnalytics,
 * adds a location listener and seeds the account ids, and then registers the message receiver.
 * Each forwarding method checks that PhoneAnalytics was obtained, so a failed setup turns them
 * into no-ops.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.util.regex.Pattern;

public class LogManager {
    @SuppressLint("StaticFieldLeak")
    private static LogManager instance;

    private PhoneAnalytics analytics;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new LogManager(context);
        }
    }

    /**
     * Returns null before init; getUploader dereferences the result without checking.
     */
    public static synchronized LogManager getInstance() {
        return instance;
    }

    private Context context;
    private LogManager(Context context) {
        this.context = context;
        setup();
        // The receiver field's initializer runs before this constructor body, so the receiver is
        // already non-null here.
        MessageDispatcher.registerReceiver("/log", receiver);
    }

    private MessageTargetReceiver receiver = new MessageTargetReceiver() {
        @Override
        public void receiveMessage(final MessageDispatcher.MessageContext context) {
            String path = context.getMessageEvent().getPath();
            // The payload bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            final String message = new String(context.getMessageEvent().getData());
            if ("/log/upload_log_file".equals(path)) {
                // Each line becomes a separate event: for "a\nb\n" the split gives "a" and "b",
                // because trailing empty strings are dropped.
                String[] messages = message.split(Pattern.quote("\n"));
                // Length 0 happens only when the payload is nothing but line breaks; an empty
                // payload still splits into one empty string, and that string is enqueued.
                if (messages.length == 0) {
                    return;
                }
                for (String m : messages) {
                    uploadLog(m);
                }
            } else if ("/log/upload_log_realtime".equals(path)) {
                // The callback enqueues the message whether the upload succeeded or not, so
                // whenever the callback runs, the message also reaches the analytics queue.
                createUploader().postWatchLog(message, new LogUploader.UploadCallback() {
                    @Override
                    public void onResult(boolean success) {
                        uploadLog(message);
                    }
                });
            }
        }
    };

    private void setup() {
        try {
            analytics = PhoneAnalytics.getInstance(context);
        } catch (Exception ex) {
            Log.w("LogManager", "LogManager initialization failed, cause: " + ex.getMessage());
        }
        LocationManager.getInstance().addLocationListener(new LocationListener2() {
            @Override
            public void onLocationChanged(SpeechLocation location) {
                GeoPoint2 detail = location.getDetail();
                // A location without detail is reported with latitude and longitude 0, alongside
                // its CSV string.
                updateLocation(detail == null ? 0 : detail.getLat(),
                        detail == null ? 0 : detail.getLng(),
                        location.toCsvString());
            }

            @Override
            public void onLocationFailed() {
            }
        });
        updateAccount(AccountPrefs.getInstance(context).getAccountInfo());
    }

    public static LogUploader getUploader() {
        return getInstance().createUploader();
    }

    private LogUploader createUploader() {
        return new LogUploader(context);
    }


    public void updateAccount(AccountInfo accountInfo) {
        if (analytics != null && accountInfo != null) {
            analytics.updateUserId(accountInfo.getAccountId());
            analytics.updateWwid(accountInfo.getWwid());
        }
    }

    private void updateLocation(double latitude, double longitude, String locationString) {
        if (analytics != null) {
            analytics.updateLocation(latitude, longitude, locationString);
        }
    }

    private void uploadLog(String message) {
        if (analytics != null) {
            analytics.enqueueEvent(message);
        }
    }

}
