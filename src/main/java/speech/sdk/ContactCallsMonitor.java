/*
 * A process-wide singleton that watches the contacts and call-log providers and turns bursts of
 * changes into a single sync request for each kind. Each observer callback resets a five-second
 * delayed message on a main-thread handler, and handleMessage starts the matching
 * ContactUpdateService sync when that message finally fires. registerObservers must be called
 * before anything is watched.
 */
package speech.sdk;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.torsazo.companion.contacts.ContactUpdateService;

/**
 * A content observer to monitor and watch contacts and call logs change.
 */
public class ContactCallsMonitor implements Handler.Callback {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ContactCallsMonitor instance;
    private Context context;
    private Handler handler;

    private static final int MSG_CONTACT_CHANGE = 1;
    private static final int MSG_CALL_CHANGE = 2;

    private ContactCallsMonitor(Context context) {
        // The application context is kept, so the singleton never holds on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        // The handler has this object as its callback, so the observer callbacks and the delayed
        // messages both run on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    public static ContactCallsMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (ContactCallsMonitor.class) {
                if (instance == null) {
                    instance = new ContactCallsMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Every call registers two new observers, and this class has no matching unregister.
     */
    public void registerObservers() {
        ContentObserver contactObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (Logger2.isDebug()) {
                    Logger2.debug("ContactCallsMonitor", "contactObserver onChange");
                }
                // Dropping the pending message before re-posting debounces changes: changes at 0
                // s, 2 s and 4 s produce one contacts sync at 9 s.
                handler.removeMessages(MSG_CONTACT_CHANGE);
                handler.sendEmptyMessageDelayed(MSG_CONTACT_CHANGE, 5 * 1000);
            }
        };
        // true also reports changes to URIs below the contacts URI.
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactObserver);

        ContentObserver callObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (Logger2.isDebug()) {
                    Logger2.debug("ContactCallsMonitor", "callObserver onChange");
                }
                handler.removeMessages(MSG_CALL_CHANGE);
                handler.sendEmptyMessageDelayed(MSG_CALL_CHANGE, 5 * 1000);
            }
        };
        context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI,
                true, callObserver);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (Logger2.isDebug()) {
            Logger2.debug("ContactCallsMonitor", "handle message: " + msg);
        }
        // Returns true for the two sync messages and false for any other message.
        if (msg.what == MSG_CONTACT_CHANGE) {
            ContactUpdateService.startContactsSync(context, "contacts_change");
            return true;
        }
        if (msg.what == MSG_CALL_CHANGE) {
            ContactUpdateService.startCallsSync(context, "calls_change");
            return true;
        }
        return false;
    }
}
