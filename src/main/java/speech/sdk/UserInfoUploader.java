/*
 * Keeps a server copy of the user's contacts and watched apps up to date and uploads only what
 * changed. Each set is reduced to a key, its digest followed by the user id, and compared with the
 * key of the last successful upload, which is kept in SharedPreferences. A changed set is held as
 * pending, and a delayed job on the main looper uploads all pending sets through an UploadTask. A
 * SyncCallback then saves the keys or schedules a retry. Connectivity changes reschedule the job,
 * and the sets and keys are guarded by one lock.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUploader {

    /**
     * Stays empty until the first instance is constructed; it is part of every key and of the
     * upload body.
     */
    private static String userId = "";

    /**
     * Guards the pending sets and all four keys against the main-thread job and the setters.
     */
    private final Object lock = new Object();
    /**
     * Upload attempts left for the current change; each setter resets it to 3, each error uses
     * one, and the job does nothing at 0.
     */
    private final AtomicInteger pendingRetries = new AtomicInteger(0);

    /**
     * Pending set, or null when it matches the last upload.
     */
    private Set<String> contacts = null;
    private Set<String> watchApps = null;

    /**
     * contactsKey and appsKey describe the last successful upload and are persisted; the new keys
     * belong to the pending sets.
     */
    private String contactsKey;
    private String newContactsKey;
    private String appsKey;
    private String newAppsKey;

    private Context context = null;

    /**
     * Posts to the main looper, so the job calls AsyncTask.execute on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable syncRunnable = new Runnable() {
        public void run() {
            synchronized (lock) {
                // Uploads only when something is pending, attempts remain and the network is
                // connected; otherwise the run does nothing until it is scheduled again.
                if ((watchApps != null || contacts != null)
                        && pendingRetries.get() > 0
                        && NetworkConfig.isNetworkConnected(context)) {

                    String[] contactsList = null;
                    String[] watchAppsList = null;

                    if (contacts != null) {
                        contactsList = contacts.toArray(new String[contacts.size()]);
                    }
                    if (watchApps != null) {
                        watchAppsList = watchApps.toArray(new String[watchApps.size()]);
                    }
                    // An empty set is sent only together with a non-empty one, as an empty array.
                    if ((watchAppsList != null && watchAppsList.length > 0) ||
                            (contactsList != null && contactsList.length > 0)) {
                        SyncCallback sent = new SyncCallback();
                        // The keys are captured now because a setter can replace the pending set
                        // while the upload is still running.
                        sent.sentContactsKey = contactsList != null ? newContactsKey : null;
                        sent.sentAppsKey = watchAppsList != null ? newAppsKey : null;
                        upload(contactsList, watchAppsList, sent);
                    }
                }
            }
        }
    };

    /**
     * Any connectivity change reschedules the job, and the job itself checks whether the device is
     * connected.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                scheduleSync();
            }
        }
    };

    public UserInfoUploader(Context context) {
        // The application context is stored because the receiver registered on it lives until
        // unregister().
        this.context = context.getApplicationContext();
        // Loads the saved keys before any setter compares against them.
        loadSignatures();
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(connectivityReceiver, filter);
        // A setter builds keys from userId, so it gives the right key only after this line has
        // run.
        UserInfoUploader.userId = loadOrCreateUserId();
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Removes only the receiver; a job already posted can still run, and Android throws
     * IllegalArgumentException if this is called twice.
     */
    public void unregister() {
        this.context.unregisterReceiver(this.connectivityReceiver);
    }

    private String loadOrCreateUserId() {
        SharedPreferences preferences = this.context.getSharedPreferences(
                "[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Generated once and stored under "ID", so the same id comes back on later runs.
        String id = preferences.getString("ID", null);
        if (id == null) {
            id = StringUtils.randomUuid();
            editor.putString("ID", id);
            editor.apply();
        }
        return id;
    }

    private void saveSignatures() {
        synchronized (lock) {
            SharedPreferences preferences = this.context.getSharedPreferences(
                    "[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("CONTACTS", contactsKey);
            editor.putString("APPS", appsKey);
            editor.apply();
        }
    }

    private void loadSignatures() {
        synchronized (lock) {
            SharedPreferences preferences = this.context.getSharedPreferences(
                    "[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Null when nothing has been uploaded yet, so the first key computed never matches.
            contactsKey = preferences.getString("CONTACTS", null);
            appsKey = preferences.getString("APPS", null);
            editor.apply();
        }
    }

    public void setContacts(String[] list) {
        synchronized (lock) {
            // Duplicates collapse, so ["a","b","a"] is handled as {a, b}; a null list throws.
            contacts = new HashSet<String>(Arrays.asList(list));
            newContactsKey = SetDigestUtils.hashStringSet(contacts) + userId;
            // An unchanged set is dropped at once and does not reset the retry count.
            if (newContactsKey.equals(contactsKey)) {
                contacts = null;
                newContactsKey = null;
            } else {
                // A new change gets three fresh attempts even if an earlier change had used them
                // up.
                pendingRetries.set(3);
                scheduleSync();
            }
        }
    }

    public void setWatchApps(String[] list) {
        synchronized (lock) {
            watchApps = new HashSet<String>(Arrays.asList(list));
            newAppsKey = SetDigestUtils.hashStringSet(watchApps) + userId;
            if (newAppsKey.equals(appsKey)) {
                watchApps = null;
                newAppsKey = null;
            } else {
                pendingRetries.set(3);
                scheduleSync();

            }
        }
    }

    /**
     * Schedule a job to upload data to server.
     * This method is thread-safe, it removes all previous jobs and schedule
     * a new one.
     */
    private void scheduleSync() {
        // Removing the earlier job first makes close calls share one run; setContacts at 0 s and
        // setWatchApps at 4 s give a single upload at 14 s that carries both sets.
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, 10000L);
    }

    /**
     * Upload data in an AsyncTask.
     */
    private void upload(String[] contacts, String[] watchApps, ResultListener callback) {
        UploadTask task = new UploadTask(NetworkConfig.getUserInfoUploadUrl(),
                contacts, watchApps, callback);
        // Runs with no params; buildAndPost ignores them.
        task.execute();
    }

    class UploadTask extends SearchTask {

        String url = null;
        String[] contacts = null;
        String[] watchApps = null;

        public UploadTask(String url, String[] contacts, String[] watchApps,
                            ResultListener callback) {
            super(callback);
            this.url = url;
            this.contacts = contacts;
            this.watchApps = watchApps;
            // Keeps the contact and app lists out of the debug log.
            this.setPrivacyMode(true);
        }


        @Override
        protected byte[] doInBackground(String... params) {
            return buildAndPost(params);
        }

        protected byte[] buildAndPost(String... params) {
            byte[] result = null;
            JSONObject obj = new JSONObject();
            try {
                obj.put("user_id", UserInfoUploader.userId);
                if (watchApps != null) {
                    JSONArray arr = new JSONArray();
                    for (String s : watchApps) {
                        arr.put(s);
                    }
                    obj.put("watch_apps", arr);
                }
                if (contacts != null) {
                    JSONArray arr = new JSONArray();
                    for (String s : contacts) {
                        arr.put(s);
                    }
                    obj.put("contacts", arr);
                }
                // Passing 0 sends the JSON gzip-compressed.
                result = request(url, obj.toString(), 0);
            } catch (JSONException e) {
                DebugLogger.errorWithThrowable(
                        "[SpeechSDK]UserInfoUploader", "JSON Exception ", e);
            }
            // Null after a JSON error, which handleResult reports through onError as code 2.
            return result;
        }
    }

    class SyncCallback implements ResultListener {

        String sentContactsKey = null;
        String sentAppsKey = null;

        public SyncCallback() {
        }

        @Override
        public void onResult(String result) {
            // On success, the sent keys become the saved ones and a pending set is dropped only
            // if it is the one that was sent, so later runs skip until the next change.
            synchronized (lock) {
                if (sentContactsKey != null) {
                    contactsKey = sentContactsKey;
                    if (sentContactsKey.equals(newContactsKey)) {
                        contacts = null;
                        newContactsKey = null;
                    }
                }
                if (sentAppsKey != null) {
                    appsKey = sentAppsKey;
                    if (sentAppsKey.equals(newAppsKey)) {
                        watchApps = null;
                        newAppsKey = null;
                    }
                }
                // Java monitors are reentrant, so saveSignatures can take the lock again while it
                // is already held here.
                saveSignatures();
            }
        }

        @Override
        public void onError(int error) {
            // Starting from 3, the first two errors leave 2 and 1 and reschedule; the third leaves
            // 0 and stops retrying until a setter records a new change.
            if (pendingRetries.decrementAndGet() > 0) {
                scheduleSync();
            }
        }

        @Override
        public void onComplete() {
        }
    }
}
