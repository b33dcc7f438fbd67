/*
 * Pushes phone calendar data to a connected watch. onHandleIntent picks a route by watch version:
 * newer watches get one JSON message with events and reminders, and older ones get the next five
 * days of instances mirrored as data items, with items no longer present deleted. A preference
 * timestamp gates requestSyncIfStale and is reset to 0 when the link is down. A one-time flag
 * guards adding calendar apps to the notification blacklist.
 */
package com.torsazo.ticwear.apps.calendar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuffer;
import speech.sdk.DataMap;
import speech.sdk.WearableApi;
import speech.sdk.Logger2;
import speech.sdk.AppChecker;
import speech.sdk.SharedPrefs;
import speech.sdk.CalendarHelper;
import speech.sdk.CalendarSyncPayload;
import speech.sdk.SyncFlagStore;

public class CalendarSyncIntentService extends IntentService {
    private static final String TAG = "CalendarSyn";

    /**
     * The receiver, if given, travels in the "receiver" extra and is signalled by
     * notifyResultReceiver once a run completes.
     */
    public static void requestSync(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, CalendarSyncIntentService.class);
        if (resultReceiver != null) {
            intent.putExtra("receiver", resultReceiver);
        }
        context.startService(intent);
    }

    public CalendarSyncIntentService() {
        super("CalendarSyn");
    }

    /**
     * Turns each remaining row into a DataMap. It returns null for a null cursor, stops early if
     * the cursor gets closed, and leaves closing to the caller.
     */
    private static List<DataMap> readDataMaps(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<DataMap> dataMapList = new ArrayList<DataMap>(cursor.getCount());
        while (!cursor.isClosed() && cursor.moveToNext()) {
            DataMap dataMap = readDataMapRow(cursor);
            dataMapList.add(dataMap);
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(CalendarSyncIntentService.TAG, "DataMap lists size is :" + dataMapList.size());
        }

        return dataMapList;
    }

    /**
     * Copies each column under its own name with its storage type, and integers become longs. NULL
     * columns match no case, so their keys are absent from the map.
     */
    private static DataMap readDataMapRow(Cursor cursor) {
        DataMap dataMap = new DataMap();
        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            int columnType = cursor.getType(i);
            String columnName = cursor.getColumnName(i);
            switch (columnType) {
                case Cursor.FIELD_TYPE_BLOB: {
                    byte[] data = cursor.getBlob(i);
                    dataMap.putByteArray(columnName, data);
                    break;
                }
                case Cursor.FIELD_TYPE_FLOAT: {
                    float data = cursor.getFloat(i);
                    dataMap.putFloat(columnName, data);
                    break;
                }
                case Cursor.FIELD_TYPE_INTEGER: {
                    long data = cursor.getLong(i);
                    dataMap.putLong(columnName, data);
                    break;
                }
                case Cursor.FIELD_TYPE_STRING: {
                    String data = cursor.getString(i);
                    dataMap.putString(columnName, data);
                    break;
                }
            }
        }
        return dataMap;
    }

    private static List<DataMap> queryEventInstances(ContentResolver contentResolver) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(CalendarSyncIntentService.TAG, "get event instances into Datamap lists.");
        }

        // The window runs from now to five days ahead: 5 × 86,400,000 ms = 432,000,000 ms.
        long startInMillis = System.currentTimeMillis();
        long endInMillis = startInMillis + DateUtils.DAY_IN_MILLIS * 5;

        try {
            Cursor cursor =
                    CalendarContract.Instances.query(contentResolver, null, startInMillis,
                            endInMillis);
            if (cursor != null) {
                try {
                    return readDataMaps(cursor);
                } finally {
                    cursor.close();
                }
            }
            // A null result, from a null cursor or any exception, makes onHandleIntent skip the
            // data-item sync.
            Log.e(TAG, "query calendar contract instances failed. mCursor is null.");
            return null;
        } catch (Exception exception) {
            Logger2.log(TAG, "Query calendar data error", exception);
        }

        return null;
    }

    /**
     * Items under the prefix whose trailing id is not among the rows' _id values are deleted, then
     * every row is written at prefix plus id. With existing /calendar/instances/42 and
     * /calendar/instances/abc and one row with _id 7, item 42 is deleted, abc fails to parse and
     * is kept, and /calendar/instances/7 is put. A null list leaves the set empty, so every item
     * under the prefix is deleted.
     */
    private static void syncDataItems(TorsazoApiClient client, DataItemBuffer dataItems,
                                      List<DataMap> dataMapList, String path) {
        HashSet<Long> hashSet = new HashSet<Long>();
        if (dataMapList != null) {
            for (DataMap dataMap : dataMapList) {
                long key = dataMap.getLong("_id");
                hashSet.add(key);
                Logger2.log(CalendarSyncIntentService.TAG,
                        "hashSet is == " + String.valueOf(key));
            }
        }

        for (DataEvent2 event : dataItems) {
            String strUri = event.getUri().getPath();
            if (!strUri.startsWith(path)) {
                continue;
            }
            try {
                String idString = strUri.substring(path.length());
                long id = Long.parseLong(idString);
                if (!hashSet.contains(id)) {
                    WearableApi.NODE_API.deleteDataItems(client, event.getUri());
                    if (Log.isLoggable(CalendarSyncIntentService.TAG, Log.DEBUG)) {
                        Log.d(CalendarSyncIntentService.TAG,
                                "shan chu uri xuan xiang." + event.getUri());
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(CalendarSyncIntentService.TAG, "jie xi shi bai." + strUri + " : "
                                + strUri.substring(path.length()) + e);
            }
        }

        if (dataMapList != null) {
            for (DataMap dataMap : dataMapList) {
                String uri = String.format("%s%d", path, dataMap.getLong("_id"));
                PutDataRequest request = PutDataRequest.create(uri);
                // Each put is awaited before the next, so this blocks the worker thread for the
                // whole list.
                request.setUrgent();
                request.setData(dataMap.toByteArray());
                WearableApi.NODE_API.putDataItem(client, request).await();
            }
        }
    }

    /**
     * Fetches existing items once and shares that snapshot across all three prefixes. Passing null
     * for attendees and reminders, as onHandleIntent does, clears those prefixes. Nothing happens
     * when the client is not connected, and the buffer is released even if a step throws.
     */
    private void syncAllCalendarData(List<DataMap> events, List<DataMap> attendee,
                                     List<DataMap> reminders) {
        DataItemBuffer dataItems = null;
        try {
            TorsazoApiClient client = TorsazoClient.getInstance();
            if (!client.isConnected()) {
                return;
            }

            dataItems = WearableApi.NODE_API.getDataItems(client).await();

            CalendarSyncIntentService.syncDataItems(client, dataItems, events, "/calendar/instances/");
            CalendarSyncIntentService.syncDataItems(client, dataItems, attendee, "/calendar/attendee/");
            CalendarSyncIntentService.syncDataItems(client, dataItems, reminders, "/calendar/reminder/");

        } finally {
            if (dataItems != null) {
                dataItems.release();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(CalendarSyncIntentService.TAG, "chu li intent." + intent);
        }

        // Resetting the last-sync time to 0 makes the next requestSyncIfStale call start a sync.
        if (!TransmitionClient.getInstance().isConnected()) {
            SharedPrefs
                    .putLongPreference(this, "calendar_sync_title", "calendar_sync_key", 0L);
            return;
        }

        // Reminders are added only for ids returned by getAlarmedEventIds, otherwise attendees
        // stay an empty string. An empty event JSON ends the run without sending.
        if (isWearVersionSupported()) {
            final List<String> blockList = CalendarHelper.getAlarmedEventIds(CalendarSyncIntentService.this);
            final String eventData = CalendarHelper.getEventsJson(getContentResolver());
            if(TextUtils.isEmpty(eventData))
                return;
            String attendsData = "";
            if (blockList != null && blockList.size() > 0)
                attendsData = CalendarHelper.getRemindersJson(getContentResolver(), blockList);

            CalendarSyncPayload payload = new CalendarSyncPayload();
            payload.setEvents(eventData);
            payload.setAttendees(attendsData);

            String jsonString = JSON.toJSONString(payload);
            Logger2.log(TAG, jsonString);
            CalendarHelper.sendTransmitMessage("/calendar/calendar_sync_event_all", jsonString);
        } else {
            // This route runs only while SyncFlagStore reports a pending sync, and clears the flag
            // once syncAllCalendarData returns.
            if (!SyncFlagStore.needsSync()) {
                return;
            }

            final List<DataMap> events = queryEventInstances(getContentResolver());
            if (events == null) {
                return;
            }
            syncAllCalendarData(events, null, null);
            SyncFlagStore.clearSyncFlag();
        }

        // Runs that returned early above never reach this line, so their receiver is not
        // signalled.
        notifyResultReceiver(intent);
    }

    /**
     * && binds tighter than ||, so the threshold is 409000 when AppChecker.check passes and 410000
     * when it fails. A version of 409500 qualifies only in the first case.
     */
    private boolean isWearVersionSupported() {
        long wearVersion = CompanionSetting.getWearVersionNumber();
        return AppChecker.check(this) && wearVersion >= 409000L
                || (!AppChecker.check(this) && wearVersion >= 410000L);
    }

    /**
     * Send sync requests if sync is stale.
     */
    public static void requestSyncIfStale(Context context) {
        if (context == null) {
            return;
        }

        long lastSync = SharedPrefs.getLongPreference(context, "calendar_sync_title",
                "calendar_sync_key", 0L);
        long now = System.currentTimeMillis();
        // 60,000,000 ms is 1000 minutes, about 16.7 hours. Storing the timestamp before starting
        // the service makes further calls inside that window do nothing.
        if (now - lastSync > 60000000L) {
            SharedPrefs.putLongPreference(context, "calendar_sync_title", "calendar_sync_key", System.currentTimeMillis());
            context.startService(new Intent(context, CalendarSyncIntentService.class));
        }
    }

    /**
     * Starts a sync without the staleness check, then runs the one-time blacklist setup.
     */
    public static void startSyncNow(final Context context) {
        context.startService(new Intent(context, CalendarSyncIntentService.class));
        initBlacklist(context);
    }

    /**
     * The flag is set as soon as the background task is queued rather than when it finishes, so
     * setup is attempted only once.
     */
    public static void initBlacklist(final Context context) {
        boolean init = SharedPrefs.getBooleanPreference(context, "calendar_sync_title",
                "calendar_block_key", false);
        if (!init) {
            addCalendarAppsToBlacklist(context, "");
            SharedPrefs.putBooleanPreference(context, "calendar_sync_title", "calendar_block_key", true);
        }
    }

    /**
     * Runs on AsyncTask's background executor and blacklists packages whose activities can view a
     * calendar event item. An empty packageName blacklists every such app; otherwise only the
     * matching package is added.
     */
    public static void addCalendarAppsToBlacklist(final Context context, final String packageName) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android.cursor.item/event");
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(
                                resolveInfo.activityInfo.applicationInfo.packageName, 0);
                        Logger2.log(TAG, resolveInfo.activityInfo.name + ":" + packageInfo.packageName);
                        if (!TextUtils.isEmpty(packageName)
                            && packageName.equals(packageInfo.packageName)) {
                            NotificationDataSetting.addAppToBlackList(context, packageInfo.packageName);
                        } else if (TextUtils.isEmpty(packageName)) {
                            NotificationDataSetting.addAppToBlackList(context, packageInfo.packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that cannot be resolved is skipped, and the rest of the list
                        // is still processed.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void notifyResultReceiver(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver rec = intent.getParcelableExtra("receiver");
        if (rec != null) {
            rec.send(1, null);
        }
    }
}
