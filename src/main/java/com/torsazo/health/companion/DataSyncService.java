/*
 * Runs health-sync commands on the IntentService worker thread, one intent at a time. Each intent
 * names its command in the "cmd" extra, and onHandleIntent passes it to the matching
 * HealthDataSync singleton call. Some commands also carry a "data" JSON string, an int "value", or
 * an optional Messenger under the callback key. The static start helpers build these intents, so
 * callers only need a Context and a command constant.
 */
package com.torsazo.health.companion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcelable;

import speech.sdk.HealthConfigManager;
import speech.sdk.HealthDataSync;
import speech.sdk.Logger;

public class DataSyncService extends IntentService {
    public DataSyncService() {
        // The name given to the superclass is used for the IntentService worker thread, and it
        // equals TAG.
        super("health.DataSyncService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through
        // startService.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the extra is missing, cmd is null and no branch below matches, because each test
        // calls equals on a constant; the intent is then only logged.
        String cmd = intent.getStringExtra("cmd");
        Logger.debug(TAG, " onHandleIntent  cmd %s", cmd);

        if (CMD_PUSH_TO_CLOUD.equals(cmd)) {
            Messenger callback = null;
            // The callback is optional, so pushToCloud may receive null when the sender passed no
            // Messenger.
            if (intent.hasExtra(EXTRA_CALLBACK)) {
                Parcelable p = intent.getParcelableExtra(EXTRA_CALLBACK);
                // The extra is expected to be the Messenger stored by startCommandWithCallback;
                // any other Parcelable type would fail this cast.
                callback = (Messenger) p;
            }
            HealthDataSync.getInstance().pushToCloud(callback);
        } else if (CMD_LOG_OUT.equals(cmd)) {
            Messenger callback = null;
            if (intent.hasExtra(EXTRA_CALLBACK)) {
                Parcelable p = intent.getParcelableExtra(EXTRA_CALLBACK);
                callback = (Messenger) p;
            }
            // Log-out starts the same cloud push as CMD_PUSH_TO_CLOUD, with the caller's callback,
            // and does so before the stored config is cleared on the next line.
            HealthDataSync.getInstance().pushToCloud(callback);
            HealthConfigManager.getConfig().clear();
        } else if (CMD_PUSH_WEAR_DATA_TO_PHONE.equals(cmd)
                || CMD_NEW_WEAR_DATA_TO_PHONE.equals(cmd)) {
            // Both wear-push commands share one handler and pass the raw JSON from the "data"
            // extra.
            String json = intent.getStringExtra("data");
            HealthDataSync.getInstance().handleWearPushData(json);
        } else if (CMD_REQUEST_WEAR_PUSH.equals(cmd)) {
            HealthDataSync.getInstance().requestWearPush();
        } else if (CMD_SET_STEP_GOAL.equals(cmd)) {
            // A missing "value" extra gives a goal of 0.
            int goal = intent.getIntExtra("value", 0);
            HealthDataSync.getInstance().sendGoal(goal);
        } else if (CMD_SET_HEALTH_COUNT_TIME_START.equals(cmd)) {
            // Uses the same "value" key as the step goal and falls back to 0 in the same way.
            int value = intent.getIntExtra("value", 0);
            HealthDataSync.getInstance().sendHealthCountStart(value);
        } else if (CMD_PULL_DATA_FROM_CLOUD.equals(cmd)) {
            HealthDataSync.getInstance().requestPull();
        } else if (CMD_PULL_DATA_FROM_PHONE.equals(cmd)) {
            String json = intent.getStringExtra("data");
            HealthDataSync.getInstance().handlePullRequest(json);
        } else if (CMD_PUSH_DATA_TO_WEAR.equals(cmd)) {
            HealthDataSync.getInstance().requestPhonePull();
        } else if (CMD_MOTION_EVENT_TO_PHONE.equals(cmd)) {
            String data = intent.getStringExtra("data");
            HealthDataSync.getInstance().logMotionEvent(data);
        }
    }

    public static void startPushDataToWear(Context context) {
        startCommand(context, CMD_PUSH_DATA_TO_WEAR);
    }

    /**
     * Sends a command with no callback, so onHandleIntent leaves its Messenger null.
     */
    public static void startCommand(Context context, String cmd) {
        startCommandWithCallback(context, cmd, null);
    }

    /**
     * The callback extra is added only when a Messenger is given, so hasExtra in onHandleIntent
     * tells the two cases apart.
     */
    public static void startCommandWithCallback(Context context, String cmd,
                                                Messenger callback) {
        Intent intent = new Intent(context, DataSyncService.class);
        intent.putExtra("cmd", cmd);
        if (callback != null) {
            intent.putExtra(EXTRA_CALLBACK, callback);
        }
        context.startService(intent);
    }

    /**
     * Packs the hour under the shared "value" key, which the CMD_SET_HEALTH_COUNT_TIME_START
     * branch reads with a default of 0.
     */
    public static void startSetActiveHourStart(Context context, int timeHour) {
        Intent intent = new Intent(context, DataSyncService.class);
        intent.putExtra("cmd", CMD_SET_HEALTH_COUNT_TIME_START);
        intent.putExtra("value", timeHour);
        context.startService(intent);
    }

    public static void startSetStepGoal(Context context, int stepGoal) {
        Intent intent = new Intent(context, DataSyncService.class);
        intent.putExtra("cmd", CMD_SET_STEP_GOAL);
        intent.putExtra("value", stepGoal);
        context.startService(intent);
    }

    private static final String TAG = "health.DataSyncService";

    /**
     * Private key for the reply Messenger, written by startCommandWithCallback and read back in
     * onHandleIntent.
     */
    private static final String EXTRA_CALLBACK = "callback";

    /**
     * Command values are public so other classes can send them; the sender and this dispatcher
     * must use the same strings.
     */
    public static final String CMD_PUSH_TO_CLOUD = "cmd_push_cloud";
    public static final String CMD_PUSH_WEAR_DATA_TO_PHONE = "cmd_wear_push_to_phone";
    public static final String CMD_REQUEST_WEAR_PUSH = "cmd_pull_full_from_wear";
    public static final String CMD_SET_STEP_GOAL = "cmd_set_step_goal";
    public static final String CMD_SET_HEALTH_COUNT_TIME_START = "cmd_set_active_hour_start";
    public static final String CMD_LOG_OUT = "cmd_log_out";
    public static final String CMD_PULL_DATA_FROM_CLOUD = "cmd_pull_from_cloud";
    public static final String CMD_PULL_DATA_FROM_PHONE = "cmd_wear_pull_from_phone";
    public static final String CMD_PUSH_DATA_TO_WEAR = "cmd_push_data_to_wear";
    public static final String CMD_NEW_WEAR_DATA_TO_PHONE = "cmd_new_wear_push_to_phone";
    public static final String CMD_MOTION_EVENT_TO_PHONE = "cmd_motion_event_to_phone";
}
