/*
 * Schedules one-off popups, namely a manufacturer warning, a contact error notice, an update check
 * and two handler-driven dialogs, showing at most one per showPopUps call. Tasks sit in a priority
 * queue ordered by ascending priority number and are persisted through CompanionSetting as a
 * string of priority digits after each change made by offerTask, pollTask or cancelTask.
 * showPopUps reloads that string before polling, so the stored list, not the in-memory queue,
 * decides what comes next. Showing a task clears popUpsEnabled, so callers must re-enable before
 * the next popup; setPopUpsPaused blocks showing independently.
 */
package com.torsazo.companion.operation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.companion.setting.CompanionSetting;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;

import speech.sdk.ConfirmDialog;
import speech.sdk.ContactPrefs;
import speech.sdk.Logger;

public class PopUpMananger {
    /**
     * volatile, for the double-checked locking in getInstance.
     */
    private static volatile PopUpMananger instance;

    /**
     * Kept so dismissDialogs can close them; the listener callbacks also dismiss through these
     * fields.
     */
    private ConfirmDialog miuiWarningDialog;
    private ConfirmDialog contactErrorDialog;

    private Queue<PopUpTask> taskQueue;
    /**
     * Starts false, so nothing shows until setPopUpsEnabled(true); cleared again after each popup
     * is shown.
     */
    private boolean popUpsEnabled;
    private boolean popUpsPaused;


    /**
     * Priority numbers double as the one-character codes written by saveTaskList and parsed by the
     * hard-coded '2' to '6' cases in restoreTaskList, so they must stay unique single digits and
     * match those cases.
     */
    public enum PopUpTask {
        VIDEO("video", 2),
        MIUI("miui", 3),
        UPDATE("update", 4),
        CONTACT("contact", 5),
        AD("ad", 6);

        private String taskName;
        private int priority;

        PopUpTask(String taskName, int priority) {
            this.taskName = taskName;
            this.priority = priority;
        }

        public String getTaskName() {
            return taskName;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Lazily creates the singleton under the class lock and gives it an empty queue; the queue is
     * filled only by offerTask or restoreTaskList.
     */
    public static PopUpMananger getInstance() {
        if (null == instance) {
            synchronized (PopUpMananger.class) {
                if (null == instance) {
                    instance = new PopUpMananger();
                    instance.initQueue();
                }
            }
        }
        return instance;
    }

    public void setPopUpsEnabled(boolean enabled) {
        popUpsEnabled = enabled;
    }

    public boolean isPopUpsEnabled() {
        return popUpsEnabled;
    }

    public void setPopUpsPaused(boolean paused) {
        popUpsPaused = paused;
    }

    /**
     * Skipped while disabled or paused. Otherwise the queue is rebuilt from storage and the lowest
     * priority number is polled, e.g. a stored "64" yields UPDATE (4) before AD (6), and the poll
     * persists the remaining "6".
     */
    public void showPopUps(final Context context, final Handler handler) {
        if (!popUpsEnabled || popUpsPaused) {
            Logger.debug("PopUpManager", "Can not show popups right now!");
            return;
        }

        Logger.debug("PopUpManager", "showPopUpDialogs");
        restoreTaskList();
        PopUpTask task = pollTask();
        if (task != null) {
            switch (task) {
                case VIDEO:
                    Logger.debug("PopUpManager", "show VIDEO Dialog");
                    // VIDEO and AD are only signalled to the handler by message code; the
                    // handler's owner shows them.
                    handler.sendEmptyMessage(1028);
                    // Clearing here limits each enable to one popup, even when the chosen dialog
                    // ends up not shown.
                    popUpsEnabled = false;
                    break;
                case MIUI:
                    Logger.debug("PopUpManager", "show MIUI Dialog");
                    showMiuiWarning(context);
                    popUpsEnabled = false;
                    break;
                case UPDATE:
                    Logger.debug("PopUpManager", "show UPDATE Dialog");
                    // UPDATE is delegated to OtaUpdateManager with the same handler.
                    OtaUpdateManager.getInstance().checkUpdate(handler, true);
                    popUpsEnabled = false;
                    break;
                case CONTACT:
                    Logger.debug("PopUpManager", "show CONTACT Dialog");
                    showContactError(context);
                    popUpsEnabled = false;
                    break;
                case AD:
                    Logger.debug("PopUpManager", "show AD Dialog");
                    handler.sendEmptyMessage(1026);
                    popUpsEnabled = false;
                    break;
            }
        }
    }

    /**
     * Shows only when the manufacturer is Xiaomi and only once, since the setting is marked before
     * the dialog appears.
     */
    private void showMiuiWarning(final Context context) {
        if (!"xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || CompanionSetting.hasShownMiuiWarning()) {
            // Removes any MIUI entry still queued and persists the list.
            cancelTask(PopUpTask.MIUI);
            return;
        }
        CompanionSetting.setShownMiuiWarning(true);

        miuiWarningDialog = new ConfirmDialog(context);
        miuiWarningDialog.setContentRes(R.string.noti_miui_warning_title, R.string.noti_miui_warning_title);
        View view = LayoutInflater.from(context).inflate(R.layout.view_miui_warning, null);
        miuiWarningDialog.setCustomView(view);
        miuiWarningDialog.setButtonTexts(context.getResources().getString(R.string.btn_i_known), null);
        // Touches outside don't close it; both listener callbacks only dismiss it.
        miuiWarningDialog.setCanceledOnTouchOutside(false);
        miuiWarningDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                miuiWarningDialog.dismiss();
            }

            @Override
            public void onCancel() {
                miuiWarningDialog.dismiss();
            }
        });
        if (!miuiWarningDialog.isShowing()) {
            miuiWarningDialog.show();
        }
    }

    /**
     * Shown at most once per stored ContactPrefs flag, which is marked seen before display; once
     * seen the call does nothing.
     */
    private void showContactError(final Context context) {
        if (!ContactPrefs.getMessageSeen(context)) {
            ContactPrefs.setMessageSeen(context, true);
            contactErrorDialog = new ConfirmDialog(context);
            contactErrorDialog.setContent(context.getResources().getString(R.string.contact_error_title),
                    context.getResources().getString(R.string.contact_error_content));
            contactErrorDialog.setButtonTexts(context.getResources().getString(R.string.contact_error_cancel),
                    context.getResources().getString(R.string.contact_error_ok)
            );
            contactErrorDialog.setCanceledOnTouchOutside(false);
            contactErrorDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    contactErrorDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    // The cancel callback opens BrowserActivity on the help URL with can_goback
                    // false before dismissing, whereas submit only dismisses.
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("url", context.getString(R.string.contact_help_url));
                    intent.putExtra("can_goback", false);
                    context.startActivity(intent);
                    contactErrorDialog.dismiss();
                }
            });
            if (!contactErrorDialog.isShowing()) {
                contactErrorDialog.show();
            }
        }
    }

    private void initQueue() {
        Logger.debug("PopUpManager", "Init PopUpTask queue.");
        // Initial capacity equals the number of task kinds, 5, since offerTask queues each kind at
        // most once.
        taskQueue = new PriorityQueue<>(PopUpTask.values().length, new Comparator<PopUpTask>() {
            @Override
            public int compare(PopUpTask o1, PopUpTask o2) {
                return comparePriority(o1, o2);
            }

            public int comparePriority(PopUpTask task1, PopUpTask task2) {
                if (task1.getPriority() == task2.getPriority()) {
                    return 0;
                }
                // A lower priority number sorts first, so poll returns VIDEO (2) before AD (6).
                return (task1.getPriority() > task2.getPriority()) ? 1 : -1;
            }
        });
    }

    /**
     * Rejects a missing queue and duplicates, so each kind is queued at most once; a successful
     * offer is persisted at once.
     */
    public boolean offerTask(PopUpTask task) {
        if (taskQueue == null) {
            Logger.debug("PopUpManager", "Queue is null, maybe need init first.");
            return false;
        }

        if (taskQueue.contains(task)) {
            Logger.debug("PopUpManager", "OfferTask failed, " + task.getTaskName() + " already exist!");
            return false;
        }

        if (taskQueue.offer(task)) {
            saveTaskList();
            return true;
        }
        Logger.debug("PopUpManager", "OfferTask failed, internal error.");
        return false;
    }

    public PopUpTask pollTask() {
        if (taskQueue == null) {
            Logger.debug("PopUpManager", "Queue is null, maybe need init first.");
            return null;
        }

        // poll returns null on an empty queue; the list is saved either way, so a polled task
        // leaves storage even if it is never shown.
        PopUpTask task = taskQueue.poll();
        saveTaskList();

        return task;
    }

    private void saveTaskList() {
        Logger.debug("PopUpManager", "Saving PopUpTask list.");
        if (taskQueue == null) {
            Logger.debug("PopUpManager", "Queue is null, maybe need init first.");
            return;
        }
        // Heap iteration order is unspecified, so the string need not be sorted, e.g. MIUI and AD
        // may save as "36" or "63"; restoreTaskList re-offers into the priority queue, so the
        // order doesn't matter. An empty queue saves an empty string.
        String savedTaskList = "";
        Iterator it = taskQueue.iterator();
        while (it.hasNext()) {
            savedTaskList += ((PopUpTask) it.next()).getPriority();
        }
        Logger.debug("PopUpManager", "savedTaskList is " + savedTaskList);
        CompanionSetting.setPopUplist(savedTaskList);
    }

    /**
     * Rebuilds the queue from the stored digit string, replacing its current contents; characters
     * outside '2' to '6' are ignored, and unlike offerTask no duplicate check is made.
     */
    public void restoreTaskList() {
        String savedTaskList = CompanionSetting.getPopUpList();
        Logger.debug("PopUpManager", "Restoring PopUpTask list: " + savedTaskList);
        // Need to init queue first.
        if (taskQueue == null) {
            Logger.debug("PopUpManager", "Before restore, init queue");
            initQueue();
        } else {
            Logger.debug("PopUpManager", "Before restore, clear queue");
            taskQueue.clear();
        }

        for (int i = 0; i < savedTaskList.length(); i++) {
            switch (savedTaskList.charAt(i)) {
                case '2':
                    taskQueue.offer(PopUpTask.VIDEO);
                    Logger.debug("PopUpManager", "Restore " + PopUpTask.VIDEO.getTaskName());
                    break;
                case '3':
                    taskQueue.offer(PopUpTask.MIUI);
                    Logger.debug("PopUpManager", "Restore " + PopUpTask.MIUI.getTaskName());
                    break;
                case '4':
                    taskQueue.offer(PopUpTask.UPDATE);
                    Logger.debug("PopUpManager", "Restore " + PopUpTask.UPDATE.getTaskName());
                    break;
                case '5':
                    taskQueue.offer(PopUpTask.CONTACT);
                    Logger.debug("PopUpManager", "Restore " + PopUpTask.CONTACT.getTaskName());
                    break;
                case '6':
                    taskQueue.offer(PopUpTask.AD);
                    Logger.debug("PopUpManager", "Restore " + PopUpTask.AD.getTaskName());
                    break;
            }
        }
    }

    /**
     * Only showing dialogs are dismissed and cleared; a dialog that isn't showing keeps its
     * reference.
     */
    public void dismissDialogs() {
        if (miuiWarningDialog != null && miuiWarningDialog.isShowing()) {
            miuiWarningDialog.dismiss();
            miuiWarningDialog = null;
        }

        if (contactErrorDialog != null && contactErrorDialog.isShowing()) {
            contactErrorDialog.dismiss();
            contactErrorDialog = null;
        }
    }

    /**
     * Returns false when the queue is missing or lacks the task; otherwise removes it and persists
     * the shorter list.
     */
    public boolean cancelTask(PopUpTask task) {
        if (taskQueue == null) {
            Logger.debug("PopUpManager", "cancel task failed, queue is null");
            return false;
        }

        if (taskQueue.contains(task)) {
            boolean isSuccess = taskQueue.remove(task);
            saveTaskList();
            return isSuccess;
        }
        return false;
    }
}
