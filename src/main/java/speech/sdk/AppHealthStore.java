/*
 * Connects the health feature to the phone app. Listeners are kept per message path, with one
 * MessageDispatcher receiver per path that hands each incoming event to every listener of that
 * path. Outgoing bytes go through TransmitionClient, the user id and token come from AccountPrefs,
 * and summary goals are read and written through AccountPrefsStore. A private "health_goal"
 * preferences file holds the step count and sync interval, which clearCache and reset wipe.
 * Background work runs on AsyncTask's shared thread pool.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's HealthDataStore: watch messages go through the wearable transport, the account gives
 * the user and token, and the goals are the account's (AccountPrefsStore), where the profile sets
 * them.
 */
public class AppHealthStore implements HealthDataStore {
    private static final String PREFS = "health_goal";
    /**
     * Path to its listeners; a path is a key here exactly while a dispatcher receiver is
     * registered for it.
     */
    private final Map<String, List<MessageListener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void addListener(String path, MessageListener listener) {
        List<MessageListener> list = listeners.get(path);
        // Only the first listener on a path registers a receiver; the receiver captures this list,
        // so listeners added later are reached without registering again.
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(path, list);
            final List<MessageListener> targets = list;
            MessageDispatcher.registerReceiver(path, messageContext -> {
                MessageEvent event = messageContext.getMessageEvent();
                // One Message2 is built per event and shared by every listener of the path.
                Message2 message = new Message2(messageContext.getContext().getApplicationContext(),
                        event.getPath(), event.getData());
                for (MessageListener target : targets) {
                    target.onMessage(message);
                }
            });
        }
        list.add(listener);
    }

    @Override
    public void removeListener(String path, MessageListener listener) {
        List<MessageListener> list = listeners.get(path);
        // The receiver is dropped only when the last listener leaves; removing a listener that was
        // never added changes nothing.
        if (list != null && list.remove(listener) && list.isEmpty()) {
            listeners.remove(path);
            MessageDispatcher.removeReceiver(path);
        }
    }

    /**
     * The paths this store listens on; the health path is indexed under each health capability
     * that the connected watch reported (WearInfo).
     */
    @Override
    public SubscriptionConfig getSubscriptions(Context context) {
        SubscriptionConfig.SubscriptionBuilder builder = new SubscriptionConfig.SubscriptionBuilder();
        // With listeners on "/health" and "/sports", both paths are added, but only "/health"
        // carries the watch capabilities; the other gets null.
        for (String path : listeners.keySet()) {
            builder.addPath(path,
                    "/health".equals(path) ? CompanionSetting.getWearCapabilities() : null);
        }
        return builder.build();
    }

    @Override
    public void putBytes(String path, byte[] data) {
        TransmitionClient.getInstance().sendMessage(path, data);
    }

    @Override
    public String getUserId(Context context) {
        return AccountPrefs.getInstance(context).getWwid();
    }

    @Override
    public String getToken(Context context) {
        return AccountPrefs.getInstance(context).getSessionId();
    }

    @Override
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public SleepSummary loadSummary(Context context) {
        SleepSummary summary = new SleepSummary();
        summary.deepSleep = AccountPrefsStore.getStepGoal();
        summary.lightSleep = AccountPrefsStore.getActiveHourStart();
        return summary;
    }

    /**
     * Keeps the goals the summary sets (above zero) in the account; the others stay as they were.
     */
    @Override
    public void saveSummary(Context context, SleepSummary summary) {
        // Values of zero or below are skipped, so a summary with deepSleep 8000 and lightSleep 0
        // writes only the step goal.
        if (summary.deepSleep > 0) {
            AccountPrefsStore.setStepGoal(summary.deepSleep);
        }
        if (summary.lightSleep > 0) {
            AccountPrefsStore.setActiveHourStart(summary.lightSleep);
        }
    }

    @Override
    public void setStepGoal(Context context, int steps) {
        prefs(context).edit().putInt("current_step", steps).apply();
    }

    @Override
    public void clearCache(Context context) {
        prefs(context).edit().clear().apply();
    }

    @Override
    public void reset(Context context) {
        // Local preferences are cleared first, then the shared health config.
        clearCache(context);
        HealthConfigManager.getConfig().clear();
    }

    @Override
    public void scheduleTask(Context context, Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    @Override
    public void setSyncInterval(Context context, int interval) {
        prefs(context).edit().putInt("sync_interval", interval).apply();
    }

    @Override
    public void requestFullPull(Context context) {
        // The refresh runs on the pool, not on the caller's thread.
        scheduleTask(context, () -> HealthConfigManager.getInstance().refreshSummaries());
    }
}
