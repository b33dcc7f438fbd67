/*
 * Drives hotword model updates. init registers two receivers, builds one update worker per model
 * type known to HotwordModelManager, and schedules a repeating alarm; uninit removes the receivers
 * and the alarm and cancels the workers on the main thread. The alarm broadcast reaches
 * updateReceiver, which starts every worker when the engine config allows auto-update. A local
 * broadcast carrying an update type and a source directory reaches hotwordReceiver, which runs a
 * ModelUpdateTask. That task replaces the installed models of that type, then reports success or
 * failure through tracking events.
 */
package speech.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ModelUpdateManager {

    private static final String TAG = "ModelUpdateMgr";
    /**
     * Set true before and false after each ModelUpdateTask runs; AsyncTask calls both of those
     * steps on the main thread.
     */
    private boolean updating;
    private PendingIntent alarmIntent;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver hotwordReceiver;
    private List<ModelUpdateListener> updateJobs;

    /**
     * Order matters: updateJobs must exist before the alarm can broadcast, because updateReceiver
     * iterates it without a null check.
     */
    public void init(Context context) {
        Logger.debug(TAG, "init");
        registerReceivers(context);
        createUpdateJobs(context);
        scheduleUpdateAlarm(context);
    }

    public void uninit(Context context) {
        Logger.debug(TAG, "unInit");
        unregisterReceivers(context);
        cancelUpdateAlarm(context);
        // Cancellation is posted to the main looper because listener cancel is marked main-thread
        // only and uninit may run elsewhere; it therefore runs after uninit returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cancelModelUpdateJob();
            }
        });
    }

    private void scheduleUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.error(TAG, "Get alarm failed");
            return;
        }
        Intent intent = new Intent("com.torsazo.update.START");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means a repeated call reuses the same
        // PendingIntent and refreshes its extras instead of adding a second one.
        this.alarmIntent = PendingIntent
                .getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // check update every 4 hour
        long alarmIntervalMillis = 4 * AlarmManager.INTERVAL_HOUR;
        // The first check fires 5 minutes (300000 ms) after scheduling, then roughly every 4 hours
        // (14400000 ms). Inexact repeating lets the system batch alarms, and ELAPSED_REALTIME does
        // not wake a sleeping device.
        long firstTriggerAtMillis = SystemClock.elapsedRealtime() + 5 * 60 * 1000L;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTriggerAtMillis,
                alarmIntervalMillis, alarmIntent);
    }

    private void cancelUpdateAlarm(Context context) {
        // alarmIntent is null when scheduling never ran or could not get the AlarmManager, so
        // there is nothing to cancel.
        if (alarmIntent != null) {
            AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Logger.error(TAG, "Get alarm failed");
                return;
            }
            alarmManager.cancel(alarmIntent);
        }
    }

    private void registerReceivers(Context context) {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "onReceive : " + intent);
                // The action is checked again because onReceive is handed whatever intent was
                // delivered.
                if ("com.torsazo.update.START".equals(intent.getAction())) {
                    startModelUpdateJob();
                }
            }
        };

        IntentFilter updateIntentFilter = new IntentFilter("com.torsazo.update.START");
        // Registered on the application context rather than locally, because the AlarmManager
        // broadcast is delivered by the system; the hotword receiver below uses
        // LocalBroadcastManager, so only senders in this process reach it.
        context.getApplicationContext().registerReceiver(updateReceiver, updateIntentFilter);

        hotwordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "onReceive : " + intent);
                if ("com.torsazo.update.HOTWORD_MODEL".equals(intent.getAction())) {
                    String updateType = intent.getStringExtra("extra_update_type");
                    String fromDir = intent.getStringExtra("extra_from_dir");
                    // A missing update type or directory aborts with a tracking event and starts
                    // no task.
                    if (TextUtils.isEmpty(updateType) || TextUtils.isEmpty(fromDir)) {
                        Logger.debug(TAG, "Abort to update, bad args ");
                        LogTrackHelper.createBuilderFactory().simple()
                            .key("update_failed").category("failed_cause_bad_args")
                            .track();
                        return;
                    }
                    startUpdate(context, updateType, fromDir);
                }
            }
        };

        IntentFilter hotwordDownloadedIntentFilter = new IntentFilter("com.torsazo.update.HOTWORD_MODEL");
        LocalBroadcastManager
            .getInstance(context.getApplicationContext())
            .registerReceiver(hotwordReceiver, hotwordDownloadedIntentFilter);
    }

    private void unregisterReceivers(Context context) {
        if (updateReceiver != null) {
            // Unregistered through the same application context it was registered on.
            context.getApplicationContext().unregisterReceiver(updateReceiver);
        }

        if (hotwordReceiver != null) {
            LocalBroadcastManager
                .getInstance(context.getApplicationContext())
                .unregisterReceiver(hotwordReceiver);
        }
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    private void startUpdate(Context context, @NonNull String updateType, @NonNull String fromDir) {
        File modelFile = new File(fromDir);
        // Each valid hotword broadcast starts its own task.
        ModelUpdateTask task = new ModelUpdateTask(this, context, updateType, modelFile);
        task.execute();
    }

    private void createUpdateJobs(Context context) {
        this.updateJobs = new ArrayList<>();
        // One worker per model-type string returned by getModelVersions.
        for (String modelType : HotwordModelManager.getInstance().getModelVersions()) {
            updateJobs.add(new HotwordUpdateWorker(context, modelType));
        }
    }

    @MainThread
    private void startModelUpdateJob() {
        Logger.debug(TAG, "startModelUpdateJob");
        HotwordUpdateConfig config = DeviceConfig.getEngine();
        // A null config or disabled autoUpdate skips every worker for this alarm tick; the next
        // tick checks again.
        if (config == null || !config.autoUpdate) {
            Logger.debug(TAG, "Abort to start update, case config is: " + config);
            return;
        }

        for (ModelUpdateListener updateListener : updateJobs) {
            updateListener.start();
        }
    }

    @MainThread
    private void cancelModelUpdateJob() {
        Logger.debug(TAG, "cancelModelUpdateJob");

        // updateJobs is null if uninit runs without a prior init.
        if (updateJobs != null) {
            for (ModelUpdateListener updateListener : updateJobs) {
                updateListener.cancel();
            }
        }
    }

    /**
     * Holds the manager only through a SoftReference and keeps only the application context. If
     * the manager is cleared before completion, the update still runs but the tracking event and
     * the flag reset are skipped.
     */
    static class ModelUpdateTask extends AsyncTask<Void, Void, Bundle> {
        String typeExtraKey = "extra_string_type";
        String successExtraKey = "extra_update_success";
        SoftReference<ModelUpdateManager> managerRef;
        Context appContext;
        String modelType;
        File modelFile;

        public ModelUpdateTask(ModelUpdateManager manager, Context context,
                               String modelType, File modelFile) {
            this.managerRef = new SoftReference<>(manager);
            this.appContext = context.getApplicationContext();
            this.modelType = modelType;
            this.modelFile = modelFile;
        }

        @Override
        protected void onPreExecute() {
            ModelUpdateManager manager = managerRef.get();
            if (manager == null) {
                Logger.warn(TAG, "Can not get manager reference onPreExecute");
            } else {
                manager.setUpdating(true);
            }
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            try {
                // An unsupported model throws into the catch below, which removes the source files
                // and returns an empty Bundle.
                if (!HotwordModelManager.getInstance().isModelSupported(modelFile)) {
                    throw new IllegalArgumentException("The model is not support by current sdk");
                }

                // Existing models of this type are deleted, the new one imported, then the source
                // directory removed, in that order.
                HotwordModelManager.getInstance().deleteModels(appContext, modelType);
                HotwordModelManager.getInstance().importModel(appContext, modelType, modelFile);
                FileUtils.deleteRecursively(modelFile);

                // The type travels with the success flag; an empty Bundle reads as failure because
                // getBoolean defaults to false.
                Bundle result = new Bundle();
                result.putBoolean(successExtraKey, true);
                result.putString(typeExtraKey, modelType);
                return result;
            } catch (Exception e) {
                FileUtils.deleteRecursively(modelFile);
                Logger.debug(TAG, "update file failed ", e);
                return new Bundle();
            }
        }

        @Override
        protected void onPostExecute(Bundle result) {
            handleUpdateResult(result);
        }

        protected void handleUpdateResult(Bundle result) {
            ModelUpdateManager manager = managerRef.get();
            boolean isUpdateSuccess = result.getBoolean(successExtraKey, false);
            if (manager == null) {
                Logger.warn(TAG, "Can not get manager reference onPostExecute");
            } else {
                if (isUpdateSuccess) {
                    LogTrackHelper.createBuilderFactory()
                        .simple()
                        .key("update_success")
                        .track();
                } else {
                    LogTrackHelper.createBuilderFactory()
                        .simple()
                        .key("update_failed")
                        .category("failed_on_update_file_task")
                        .track();
                }
                manager.setUpdating(false);
            }
        }
    }
}
