/*
 * Bridges phone notifications to a paired wearable and handles what the watch sends back. On the
 * way out, postNotification2 writes a notification into a DataMap under the data item path
 * "/notify/<key>", with the key built by a getNotificationKey overload; the NotificationData
 * variants send a marshalled Parcel to a path built the same way. The remove and delete methods
 * drop items using that same path scheme. On the way in, receiveMessage handles four message paths
 * from the watch: action taps and open requests become local broadcasts, SMS replies are sent, and
 * block requests update preferences or the blacklist. notificationFromDataItem rebuilds a
 * Notification from the DataMap keys that postNotification writes, so a key renamed on one side
 * must be renamed on the other.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.NotificationActivity;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.timesync.DateTimeData;
import com.torsazo.wear.stream.RemoteInputConverter;
import com.torsazo.wear.util.AssetUtil;
import com.torsazo.wear.util.CharSequenceUtil;
import com.torsazo.wear.util.ImageUtils;
import com.torsazo.wear.util.LegacyNotificationUtil;
import com.torsazo.wear.util.TransformationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import speech.sdk.AppContext;
import speech.sdk.AppLog;
import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuffer;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataItemSource;
import speech.sdk.DataMap;
import speech.sdk.DebugLogger;
import speech.sdk.JsonParser;
import speech.sdk.NodeApi;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.PermissionUtils;
import speech.sdk.SmsContract;
import speech.sdk.WearableApi;

public class StreamManagerReceiver implements MessageTargetReceiver {
    /**
     * Its single entry is written as the plain "label" of every remote input in remoteInputToData;
     * the readable label travels separately under "label_html".
     */
    static final String[] DUMMY_STRING_ARRAY = { "Dummy" };
    private static final String TAG = "StreamManagerReceiver";
    /**
     * Fallback result of getDefaultSms, and the package name that the blacklist handler replaces
     * with the current default SMS app before it acts.
     */
    public static final String NOTIFICATION_SMS_PACKAGE_NAME = "com.android.mms";
    /**
     * Channel id and name handed to NotificationListenerHelper.createNotificationBuilder whenever
     * notificationFromBundle rebuilds a notification; the pages of a notification use the same
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_STREAM_ID ="notification_stream_id";
    private static final String NOTIFICATION_CHANNEL_STREAM_NAME = "notification_stream_name";

    /**
     * Dispatches on the message path; a path that matches none of the four branches is ignored.
     * Each branch catches its own exceptions and logs them, so a malformed payload never
     * propagates to the dispatcher.
     */
    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        Application app = AppContext.getApplication();
        final String path = context.getMessageEvent().getPath();

        if (path.equals("/notify/notification_send_action")) {
            // The action payload is a serialized DataMap, unlike the other three paths, which
            // carry JSON text. The fields mirror those that postNotification2 writes, plus the
            // action index and whether the tapped action came from the wearable list.
            DataMap dataMap = DataMap.fromByteArray(context.getMessageEvent().getData());
            final String pkg = dataMap.getString("torsazo_pkg");
            String tag = dataMap.getString("torsazo_tag");
            String key = dataMap.getString("torsazo_key");
            int id = dataMap.getInt("torsazo_id");
            int actionIndex = dataMap.getInt("action_index");
            boolean isWearableAction = dataMap.getBoolean("is_wearable_action");
            // Without a package the receiver cannot find the phone notification, so the message is
            // dropped before any broadcast is built.
            if (pkg == null) {
                return;
            }

            try {
                // The pseudo packages "com.torsazo.op.qq" and "com.torsazo.op.sms" are the names
                // postNotification2 substitutes for flagged notifications, so the broadcast
                // targets this app's own package instead. For example, pkg "com.torsazo.op.sms"
                // yields context.getContext().getPackageName(), while any other pkg passes through
                // unchanged.
                String dstActivitiesPkg = "com.torsazo.op.qq".equals(pkg) || "com.torsazo.op.sms".equals(pkg) ? context.getContext().getPackageName() : pkg;
                Intent intent = new Intent("send.notification.action.from.wear");
                intent.putExtra("packageName", dstActivitiesPkg);
                intent.putExtra("id", id);
                intent.putExtra("tag", tag);
                intent.putExtra("key", key);
                intent.putExtra("action_index", actionIndex);
                intent.putExtra("is_wearable", isWearableAction);
                // Typed or chosen replies arrive as a nested DataMap; they are converted back into
                // the Bundle form that a RemoteInput results extra uses. They are attached only
                // when conversion yields a non-null bundle, so receivers must handle the extra
                // being absent.
                if (dataMap.containsKey("remote_input_results")) {
                    DataMap remoteInputs = dataMap.getDataMap("remote_input_results");
                    Bundle remoteInputBundle = RemoteInputConverter.getRemoteInputResultsFromDataMap(remoteInputs);
                    if (remoteInputBundle != null) {
                        intent.putExtra("remote_input_results", remoteInputBundle);
                    }
                }
                // The broadcast goes through LocalBroadcastManager, so only receivers registered
                // in this process see it; they use packageName, id, tag and key to locate the
                // original notification and fire its action.
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            } catch (Exception e) {
                AppLog.error(TAG, "Fail to parse the content from message api: /notify/notification_open_on_phone");
            }
        } else if (path.equals("/notify/notification_open_on_phone")) {
            // The payload is JSON text decoded with the platform default charset, then mapped onto
            // NotificationInfo; a null parse result ends the branch without a broadcast.
            byte[] data = context.getMessageEvent().getData();
            String notification = new String(data);
            try {
                NotificationInfo notificationInfo = JsonParser.fromJson(notification, NotificationInfo.class);
                if (notificationInfo == null) {
                    return;
                }
                // Same pseudo package mapping as the action branch, so opening an SMS or chat
                // summary on the phone is routed to this app rather than to a package name that
                // has no real activities.
                String dstActivitiesPkg = "com.torsazo.op.qq".equals(notificationInfo.packageName) || "com.torsazo.op.sms".equals(notificationInfo.packageName) ? context.getContext().getPackageName() : notificationInfo.packageName;
                Intent intent = new Intent("open.notification.from.wear");
                intent.putExtra("packageName", dstActivitiesPkg);
                intent.putExtra("id", notificationInfo.id);
                intent.putExtra("tag", notificationInfo.tag);
                intent.putExtra("key", notificationInfo.key);
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            } catch (Exception e) {
                AppLog.error(TAG, "Fail to parse the content from message api: /notify/notification_open_on_phone");
            }
        } else if (path.equals("/notify/notification_reply_sms")) {
            byte[] data = context.getMessageEvent().getData();
            String smsJson = new String(data);
            try {
                // The reply carries only a number and a body; no thread or notification identity
                // travels with it.
                SMSContext sms = JsonParser.fromJson(smsJson, SMSContext.class);
                if (sms == null) {
                    return;
                }
                Context c = context.getContext();
                String number = sms.number;
                String text = sms.body;
                // When sending with an id is supported, the -1L id is passed; otherwise the plain
                // send is used. Both calls take the same number and text.
                if (PermissionUtils.canSendWithId()) {
                    PermissionUtils.sendSmsWithId(c, number, text,
                            -1L);
                } else {
                    PermissionUtils.sendSms(c, number, text);
                }

            } catch (Exception e) {
                AppLog.error(TAG, "Fail to parse the content from message api: /notify/notification_reply_sms");
            }
        } else if (path.equals("/notify/notification_add_black_list")) {
            byte[] data = context.getMessageEvent().getData();
            String notification = new String(data);
            try {
                NotificationInfo notificationInfo = JsonParser.fromJson(notification, NotificationInfo.class);
                if (notificationInfo == null) {
                    return;
                }
                // Notifications from the default SMS app may be reported under the fixed
                // "com.android.mms" name, so that name is first swapped for the package
                // getDefaultSms returns, and the block is applied to that app.
                if (notificationInfo.packageName.equals(NOTIFICATION_SMS_PACKAGE_NAME)) {
                    notificationInfo.packageName = getDefaultSms(context.getContext());
                }
                Context c = context.getContext();

                // The two pseudo packages are not real apps, so blocking them turns off the
                // matching preference flag ("message_qq" or "message_sms") instead of adding a
                // blacklist entry.
                if ("com.torsazo.op.qq".equals(notificationInfo.packageName)) {
                    NotificationActivity.getPref(c).edit().putBoolean("message_qq", false).apply();
                } else if ("com.torsazo.op.sms".equals(notificationInfo.packageName)) {
                    NotificationActivity.getPref(c).edit().putBoolean("message_sms", false).apply();
                } else {
                    addApplicationToBlack(c, notificationInfo.packageName);
                }

            } catch (Exception e) {
                AppLog.error(TAG, "Fail to parse the content from message api: /notify/notification_add_black_list");
            }
        }
    }

    /**
     * Returns the shared message vibration setting from NotificationDataSetting; the result is the
     * same for every package.
     */
    public static boolean getVibration(Context context, String packageName) {
        return NotificationDataSetting.getIsMessageVibrate(context);
    }
    /**
     * Records the package in the blacklist that NotificationDataSetting keeps.
     */
    private void addApplicationToBlack(Context c, String pkg) {
        NotificationDataSetting.setBlacklistFromWatch(c, pkg);
    }

    /**
     * Stamps the vibration setting onto the caller's NotificationData before sending, so the
     * object is changed as a side effect.
     */
    public static void postNotificationToWatch(Context context, NotificationData data) {
        data.setVibration(getVibration(context, data.getPackageName()));
        postNotification(context, data);
    }

    /**
     * Wraps a StatusBarNotification in NotificationData, then follows the same vibration and send
     * steps as postNotificationToWatch, logging the package name first.
     */
    public static void postNotificationToWatch3(Context context, StatusBarNotification statusBarNotification) {
        NotificationData data = new NotificationData(context, statusBarNotification);
        data.setVibration(getVibration(context, statusBarNotification.getPackageName()));
        AppLog.debug(TAG, "/notification post packagename=" + statusBarNotification.getPackageName());
        postNotification(context, data);
    }

    /**
     * Sends the NotificationData as raw Parcel bytes rather than as DataMap fields. Its path,
     * "/notify/" plus the NotificationData key, matches the path that
     * removeNotificationToWatch(Context, NotificationData) deletes.
     */
    private static void postNotification(Context context, NotificationData data) {
        TorsazoApiClient torsazoApiClient = TorsazoClient.getInstance(context);

        PutDataRequest req = PutDataRequest.create("/notify/" + getNotificationKey(data));
        // Parcel.obtain takes a parcel from the framework pool. The bytes are copied out with
        // marshall before recycle returns it, because the parcel must not be touched after
        // recycle.
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        p.setDataPosition(0);
        byte[] bytes = p.marshall();
        p.recycle();
        req.setData(bytes);
        // Marks the data item urgent, as postNotification2 and getNotiDataUri also do.
        req.setUrgent();
        AppLog.debug(TAG, "put data request: " + req.getUri());
        WearableApi.NODE_API.putDataItem(torsazoApiClient, req);
    }

    /**
     * Builds the NotificationData for a StatusBarNotification and returns the "/notify/..." path
     * that was deleted, so the caller can see which item was targeted.
     */
    public static String removeNotificationToWatch(Context context, StatusBarNotification sbn) {
        NotificationData data = new NotificationData(context, sbn);
        return removeNotificationToWatch(context, data);

    }


    /**
     * Removes the item described by a Bundle such as the extras of the local broadcasts, using the
     * "key", "tag", "packageName" and "id" entries that getNotificationKey(Bundle) reads. A null
     * bundle is ignored.
     */
    public static void removeNotificationToWatch (Context c, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        final TorsazoApiClient torsazoApiClient = TorsazoClient.getInstance(c);

        final String path = "/notify/" + getNotificationKey(bundle);
        // The delete happens inside the callback, after the local node id is known, so this method
        // returns before anything is removed. If the lookup fails, nothing is deleted and nothing
        // is logged.
        WearableApi.CHANNEL_API.getLocalNode(torsazoApiClient).setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
            @Override
            public void onResult(NodeApi.GetLocalNodeResult result) {
                if (result.getStatus().isSuccess()) {
                    Uri uri = new Uri.Builder().scheme("wear").authority(result.getNode().getId()).path(path).build();
                    AppLog.debug(TAG, "delete data request: " + uri);
                    WearableApi.NODE_API.deleteDataItems(torsazoApiClient, uri);
                }
            }
        });

    }
    public static String removeNotificationToWatch (Context context, NotificationData data) {
        AppLog.debug(TAG, "/notification remove packagename=" + data.getPackageName());
        TorsazoApiClient torsazoApiClient = TorsazoClient.getInstance(context);
        String deleteDataPath = "/notify/" + getNotificationKey(data);
        // Unlike the Bundle overload, this URI has no node authority, only the scheme and the
        // path.
        Uri uri = new Uri.Builder().scheme("wear").path(deleteDataPath).build();
        AppLog.debug(TAG, "delete data request: " + uri);
        WearableApi.NODE_API.deleteDataItems(torsazoApiClient, uri);
        return deleteDataPath;
    }

    /**
     * Entry point for a live listener; postNotification2 does the work.
     */
    public static void postNotificationToWatch2(NotificationListenerService service, StatusBarNotification sbn) {
        postNotification2(service, sbn);
    }

    /**
     * Returns the sender address of the newest inbox message only when that message is still
     * unread. It returns null when the cursor is null, when the inbox is empty, or when the newest
     * message has been read.
     */
    private static String getSmsAddress(Context context) {
        // Sorting by "date desc" puts the most recent message in the first row, which is the only
        // row read.
        Cursor cursor = context.getContentResolver().query(SmsContract.INBOX_URI, null, null, null,
                "date desc");
        String address = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int idx = cursor.getColumnIndex("read");
                boolean read = cursor.getInt(idx) != 0;
                if (!read) {
                    int phoneIdx = cursor.getColumnIndex("address");
                    address = cursor.getString(phoneIdx);
                }
            }
            cursor.close();
        }
        return address;
    }


    /**
     * Keeps the wearable in step with the phone. It deletes every data item whose path starts with
     * "/notify" and is not among the paths of the notifications passed in, so a null or empty
     * array removes all notification items.
     */
    public static void deleteNotification(Context context, StatusBarNotification[] sbn) {
        int len = (sbn == null) ? 0 : sbn.length;
        List<String> updatedUris = new ArrayList<String>(len);
        for (int i = 0; i < len; ++i) {
            // Each path is built through getNotiDataUri, the same way postNotification2 builds it,
            // so a live notification's path matches its stored item and that item survives the
            // scan.
            updatedUris.add(getNotiDataUri(sbn[i]));
        }
        TorsazoApiClient apiClient = TorsazoClient.getInstance(context);
        // Lists every data item this client can see; the list is then filtered by path.
        DataItemBuffer buffer = WearableApi.NODE_API.getDataItems(apiClient).await();
        if (buffer != null)
        {
            for (int i =0; i < buffer.getCount(); ++i) {
                final DataEvent2 dataEvent2 = buffer.get(i);
                if (dataEvent2.getUri().getPath().startsWith("/notify") &&
                        !updatedUris.contains(dataEvent2.getUri().getPath())) {
                    // Each delete is guarded on its own, so one failure is logged and the scan
                    // carries on with the remaining items.
                    try {
                        WearableApi.NODE_API.deleteDataItems(apiClient, dataEvent2.getUri());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The buffer is released only after the loop, because the items are read from it while
            // it is scanned.
            buffer.release();
        }
    }

    /**
     * Builds a throwaway put request only to read back its URI path, so the comparison in
     * deleteNotification uses exactly the path form that postNotification2 produces for the same
     * notification.
     */
    private static String getNotiDataUri(StatusBarNotification sbn) {
        DataItemBuilder builder = DataItemBuilder.fromPath("/notify/" + getNotificationKey(sbn));
        builder.setUrgent();
        PutDataRequest req = builder.toPutDataRequest();
        return req.getUri().getPath();
    }

    /**
     * Builds the DataMap form of a notification. It first writes identity fields, then the content
     * fields via postNotification, then each page as a nested DataMap. It puts the data item last,
     * so the request carries every field written before it.
     */
    @SuppressLint("NewApi")
    private static void postNotification2(NotificationListenerService service, StatusBarNotification sbn) {
        DataItemBuilder builder = DataItemBuilder.fromPath("/notify/" + getNotificationKey(sbn));
        builder.setUrgent();
        Notification notification = sbn.getNotification();
        boolean isVibrate = getVibration(service, sbn.getPackageName());
        // If vibration is enabled and the notification has no pattern, a one-step pattern is set
        // on the notification object itself, so postNotification later writes a "vibrate" key and
        // the rebuilt notification vibrates.
        if (isVibrate && notification.vibrate == null) {
            notification.vibrate = new long[] {1};
        }
        TorsazoApiClient apiClient = TorsazoClient.getInstance(service);
        DataMap notificationDataMap = builder.getDataMap();
        Bundle extras = NotificationCompat.getExtras(notification);
        String packageName = sbn.getPackageName();
        // Notifications flagged with the "extra.sms" or "extras.qq" extra are sent under a pseudo
        // package name, which receiveMessage maps back when the watch responds.
        if(extras.getBoolean("extra.sms", false)){
            packageName = "com.torsazo.op.sms";
        } else if(extras.getBoolean("extras.qq", false)){
            packageName = "com.torsazo.op.qq";
        }
        notificationDataMap.putString("torsazo_pkg", packageName);
        notificationDataMap.putString("torsazo_tag", sbn.getTag());
        notificationDataMap.putInt("torsazo_id", sbn.getId());
        String defaultSms = getDefaultSms(service);
        // Matches the real package against the default SMS app. For matches it adds the SMS marker
        // and the newest unread sender, which may be null.
        if (sbn.getPackageName().equals(defaultSms)) {
            notificationDataMap.putBoolean("torsazo_is_sms", true);
            notificationDataMap.putString("torsazo_sms_address", getSmsAddress(service));
        }
        // SMS notifications get a fixed app name from resources. Other apps get their label from
        // PackageManager; if the package is missing, the name is left out.
        if (PermissionUtils.isSmsNotification(service, notification)) {
            notificationDataMap.putString("torsazo_app_name", service.getString(com.torsazo.companion.R.string.notification_sms));
        } else {
            PackageManager pm = service.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(sbn.getPackageName(), PackageManager.GET_META_DATA);
                notificationDataMap.putString("torsazo_app_name", pm.getApplicationLabel(ai).toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The status bar key exists only from Lollipop on; without it the watch message omits
        // "torsazo_key" and receivers fall back to id and tag.
        if (isLollipop()) {
            notificationDataMap.putString("torsazo_key", sbn.getKey());
        }
        postNotification(service, notificationDataMap, notification, sbn);

        // Each wearable page is flattened with the same postNotification used for the main
        // notification, but icons are still looked up in the posting app's package.
        List<Notification> pages =
                new NotificationCompat.WearableExtender(notification).getPages();
        if (!pages.isEmpty()) {
            ArrayList<DataMap> pageDataMapList = new ArrayList<DataMap>();
            for (Notification page : pages) {
                DataMap pageDataMap = new DataMap();
                postNotification(service, pageDataMap, page, sbn);
                pageDataMapList.add(pageDataMap);
            }
            notificationDataMap.putDataMapArrayList("pages", pageDataMapList);
        }
        WearableApi.NODE_API.putDataItem(apiClient, builder.toPutDataRequest());
    }

    /**
     * Copies the display data of one notification or page into the DataMap. Text goes as HTML,
     * bitmaps go as assets, and extender options go only when they differ from the defaults that
     * notificationFromBundle supplies on the other side.
     */
    @SuppressLint("NewApi")
    private static void postNotification(NotificationListenerService service, DataMap notificationDataMap,
                                         Notification mainNotif, StatusBarNotification sbn) {

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(mainNotif);

        Bundle extras = NotificationCompat.getExtras(mainNotif);
        CharSequence title = extras.getCharSequence("android.title");
        CharSequence text = extras.getCharSequence("android.text");

        // Big text is read before the fallback below, so a notification with only big text keeps
        // its empty title and text instead of extracting from its content view.
        CharSequence bigText = NotificationUtils.getNotificationBigText(mainNotif);

        // Without any title or text, fall back to the text of the content view.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text) && TextUtils.isEmpty(bigText)) {
            RemoteViews contentView = mainNotif.contentView;
            if (contentView != null) {
                Pair<CharSequence, CharSequence> extractedRemoteViewText = RemoteViewExtractor
                        .extractRemoteViewText(service, contentView);
                title = extractedRemoteViewText.first;
                text = extractedRemoteViewText.second;

                if (TextUtils.isEmpty(title)
                        && TextUtils.isEmpty(text)
                        && !TextUtils.isEmpty(mainNotif.tickerText)) {
                    // Prefer to use ticker text as title if it's short, else use as text.
                    if (RemoteViewExtractor.isTitleAppropriateLength(mainNotif.tickerText)) {
                        title = mainNotif.tickerText;
                    } else {
                        text = mainNotif.tickerText;
                    }
                }
            }
        }

        // Title and text are always written, with "" passed as the fallback to the HTML
        // conversion, so the reader finds the keys even when the values are empty. Big text and
        // sub text are written only when present.
        notificationDataMap.putString("title_html", CharSequenceUtil.charSequenceToHtml(title, ""));
        notificationDataMap.putString("text_html", CharSequenceUtil.charSequenceToHtml(text, ""));

        if (bigText != null) {
            notificationDataMap.putString("big_text_html",
                    CharSequenceUtil.charSequenceToHtml(bigText, ""));
        }

        CharSequence subText = extras.getCharSequence("android.subText");
        if (subText != null) {
            notificationDataMap.putString("sub_text_html",
                    CharSequenceUtil.charSequenceToHtml(subText, ""));
        }

        // These raw fields are copied unchanged; on the watch side they feed setWhen, setPriority,
        // setUsesChronometer and setDefaults.
        notificationDataMap.putLong("when", mainNotif.when);
        notificationDataMap.putInt("priority", mainNotif.priority);
        notificationDataMap.putBoolean("uses_chronometer", extras.getBoolean("android.showChronometer"));
        notificationDataMap.putInt("defaults", mainNotif.defaults);
        // Only whether a sound exists is sent; the reader then ORs DEFAULT_SOUND into the defaults
        // instead of playing the original sound.
        notificationDataMap.putBoolean("has_sound", mainNotif.sound != null);

        if (mainNotif.vibrate != null) {
            notificationDataMap.putLongArray("vibrate", mainNotif.vibrate);
        }
        if ((mainNotif.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0) {
            notificationDataMap.putBoolean("only_alert_once", true);
        }

        // The small icon resource belongs to the posting app, so it is loaded from that package's
        // resources; an icon that cannot be loaded is skipped.
        if (mainNotif.icon != 0) {
            Asset iconAsset =
                    AssetUtil.loadBitmapAssetFromResourcesForWearable(
                            service,
                            sbn.getPackageName(),
                            mainNotif.icon);
            if (iconAsset != null) {
                notificationDataMap.putAsset("icon", iconAsset);
            }
        }

        // For the app icon, flagged notifications use a real installed package: the default SMS
        // app, or a fixed chat package. A pseudo package name has no icon to load.
        String packageName = sbn.getPackageName();
        if(extras.getBoolean("extra.sms", false)){
            packageName = getDefaultSms(service);
        } else if(extras.getBoolean("extras.qq", false)){
            packageName = "com.tencent.mobileqq";
        }
        populateAppIconInDataMap(notificationDataMap, service, packageName);

        // Large icon and background are fitted with fitToSize(320, ...), while the big picture is
        // scaled down to 320 by 320. Each is written only when the extra or extender value is
        // present.
        Bitmap largeIcon = (Bitmap) extras.getParcelable("android.largeIcon");
        if (largeIcon != null) {
            notificationDataMap.putAsset("large_icon",
                    AssetUtil.createAssetFromBitmap(TransformationUtils.fitToSize(320, largeIcon)));
        }
        Bitmap picture = (Bitmap) extras.getParcelable("android.picture");
        if (picture != null) {
            notificationDataMap.putAsset("big_picture", AssetUtil.createAssetFromBitmap(
                    TransformationUtils.scaleDownBitmap(picture, 320, 320)));
        }
        Bitmap background = extender.getBackground();
        if (background != null) {
            notificationDataMap.putAsset("background", AssetUtil.createAssetFromBitmap(
                    TransformationUtils.fitToSize(320, background)));
        }

        if (extender.getContentIcon() != 0) {
            Asset iconAsset =
                    AssetUtil.loadBitmapAssetFromResourcesForWearable(
                            service,
                            sbn.getPackageName(),
                            extender.getContentIcon());
            if (iconAsset != null) {
                notificationDataMap.putAsset("content_icon", iconAsset);
            }
        }
        // Extender values are written only when they differ from the defaults that
        // notificationFromBundle passes back in: 8388613 for content icon gravity, -1 for the
        // content action, 80 for gravity and 0 for size preset, height and timeout. An absent key
        // therefore restores the same value.
        if (extender.getContentIconGravity() != 8388613) {
            notificationDataMap.putInt("content_icon_gravity", extender.getContentIconGravity());
        }
        if (extender.getContentAction() != -1) {
            notificationDataMap.putInt("content_action_index", extender.getContentAction());
        }

        if (extender.getGravity() != 80) {
            notificationDataMap.putInt("gravity", extender.getGravity());
        }

        if (extender.getCustomSizePreset() != 0) {
            notificationDataMap.putInt("size_preset", extender.getCustomSizePreset());
        }
        if (extender.getCustomContentHeight() != 0) {
            notificationDataMap.putInt("custom_content_height", extender.getCustomContentHeight());
        }

        if (extender.getStartScrollBottom()) {
            notificationDataMap.putBoolean("start_scroll_bottom", true);
        }

        if (extender.getHintAvoidBackgroundClipping()) {
            notificationDataMap.putBoolean("avoid_background_clipping", true);
        }
        if (extender.getHintScreenTimeout() != 0) {
            notificationDataMap.putInt("screen_timeout", extender.getHintScreenTimeout());
        }

        // Convert the CharSequence[] to html[]
        CharSequence[] lines = extras.getCharSequenceArray("android.textLines");
        // Inbox lines keep their order; each becomes an HTML string so spans survive the trip, and
        // the reader turns them back into an InboxStyle.
        if (lines != null) {
            String[] htmlLines = new String[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                htmlLines[i] = CharSequenceUtil.charSequenceToHtml(lines[i], "");
            }
            notificationDataMap.putStringArray("inbox_lines", htmlLines);
        }

        // Create wearable actions in notification.
        if (!extender.getActions().isEmpty()) {
            // The order of this list decides the indices that getActionFromData assigns, and the
            // index the watch sends back in "action_index" refers to the same position.
            notificationDataMap.putDataMapArrayList("wearable_actions",
                    getDataListForActions(
                            service,
                            sbn.getPackageName(),
                            extender.getActions()));
        }

        // Create actions in notification.
        int actionCount = NotificationCompat.getActionCount(mainNotif);
        // Actions are read one by one by position, so entry i of "actions" is notification action
        // i. That lets the phone side look an action up by the index alone.
        if (actionCount > 0) {
            List<NotificationCompat.Action> actionList = new ArrayList<NotificationCompat.Action>();
            for (int i = 0; i < actionCount; ++i) {
                actionList.add(NotificationCompat.getAction(mainNotif, i));
            }
            notificationDataMap.putDataMapArrayList("actions",
                    getDataListForActions(
                            service,
                            sbn.getPackageName(),
                            actionList));
        }

        // Only a flag is sent; the rebuilt notification gets its own PendingIntent that reports
        // back to the phone rather than the original intent.
        if (mainNotif.contentIntent != null) {
            notificationDataMap.putBoolean("has_content_intent", true);
        }

        // The summary flag is meaningful only inside a group, so it is written only when a group
        // exists.
        String group = LegacyNotificationUtil.getGroup(mainNotif);
        if (group != null) {
            notificationDataMap.putString("group_key", group);
            notificationDataMap.putBoolean("is_group_summary",
                    LegacyNotificationUtil.isGroupSummary(mainNotif));
        }
        String sortKey = LegacyNotificationUtil.getSortKey(mainNotif);
        if (sortKey != null) {
            notificationDataMap.putString("sort_key", sortKey);
        }
        if (extender.getHintHideIcon()) {
            notificationDataMap.putBoolean("hint_hide_icon", true);
        }
        if (extender.getHintShowBackgroundOnly()) {
            notificationDataMap.putBoolean("hint_show_background_only", true);
        }

        if (extender.getHintHideIcon()) {
            notificationDataMap.putBoolean("", true);
        }

        // On Lollipop and later, the current ranking of this key is consulted. The key is written
        // only when a ranking exists and the notification does not match the interruption filter,
        // because the reader treats an absent key as true.
        if (isLollipop()) {
            NotificationListenerService.Ranking currentRanking =
                    new NotificationListenerService.Ranking();
            if (service.getCurrentRanking().getRanking(sbn.getKey(), currentRanking)) {
                if (!currentRanking.matchesInterruptionFilter()) {
                    notificationDataMap.putBoolean("matches_interruption_filter", false);
                }
            }
        }
    }

    /**
     * Turns each action into a DataMap holding its title, remote inputs, icon and wearable labels.
     * The result keeps the same order and size as the input list, because every action yields an
     * entry even when it has no icon or inputs.
     */
    private static ArrayList<DataMap> getDataListForActions(
            Context c, String packageName, List<NotificationCompat.Action> actions) {
        ArrayList<DataMap> dataMapList = new ArrayList<>(actions.size());
        for (NotificationCompat.Action action : actions) {
            DataMap actionDataMap = new DataMap();
            actionDataMap.putString("title_html",
                    CharSequenceUtil.charSequenceToHtml(action.title, ""));

            // Add RemoteInputs for action
            android.support.v4.app.RemoteInput[] inputs = action.getRemoteInputs();
            // Inputs that remoteInputToData rejects are dropped, and the "remote_inputs" key is
            // left out entirely when none remain.
            if (inputs != null) {
                ArrayList<DataMap> remoteInputDataList = new ArrayList<DataMap>(inputs.length);
                for (int i = 0; i < inputs.length; ++i) {
                    DataMap remoteInputData = remoteInputToData(packageName, inputs[i]);
                    if (remoteInputData != null) {
                        remoteInputDataList.add(remoteInputData);
                    }
                }
                if (!remoteInputDataList.isEmpty()) {
                    actionDataMap.putDataMapArrayList("remote_inputs", remoteInputDataList);
                }
            }

            // Add icon if it exists.
            BitmapFactory.Options opts = AssetUtil.getBitmapOptionsForWearable();
            // Doubles the target density of the wearable decode options before loading the action
            // icon; for example, 320 becomes 640, so the icon is decoded for twice that density.
            opts.inTargetDensity = (int) (opts.inTargetDensity * 2.0f);
            Asset asset =
                    AssetUtil.loadBitmapAssetFromResources(c, packageName, action.icon, opts);
            if (asset != null) {
                actionDataMap.putAsset("icon", asset);
            }

            // Add label text if it exists.
            if (action.getExtras() != null) {
                // The wearable labels are read only when the action has extras; each label is
                // written only when it is non-empty.
                NotificationCompat.Action.WearableExtender wearableExtender =
                        new NotificationCompat.Action.WearableExtender(action);
                if (!TextUtils.isEmpty(wearableExtender.getInProgressLabel())) {
                    actionDataMap.putString("inProgressLabelHtml",
                            CharSequenceUtil.charSequenceToHtml(wearableExtender.getInProgressLabel()));
                }
                if (!TextUtils.isEmpty(wearableExtender.getConfirmLabel())) {
                    actionDataMap.putString("confirmLabelHtml",
                            CharSequenceUtil.charSequenceToHtml(wearableExtender.getConfirmLabel()));
                }
                if (!TextUtils.isEmpty(wearableExtender.getCancelLabel())) {
                    actionDataMap.putString("cancelLabelHtml",
                            CharSequenceUtil.charSequenceToHtml(wearableExtender.getCancelLabel()));
                }
            }

            dataMapList.add(actionDataMap);
        }
        return dataMapList;
    }

    /**
     * Returns null for an input that offers no choices and no free-form text, since the watch
     * could show nothing for it.
     */
    private static DataMap remoteInputToData(String packageName,
                                             RemoteInput remoteInput) {
        // Ignore this RemoteInput if it has neither choices nor free-form input.
        if ((remoteInput.getChoices() == null || remoteInput.getChoices().length == 0) &&
                !remoteInput.getAllowFreeFormInput()) {
            return null;
        }
        DataMap dataMap = new DataMap();
        // "return_key" holds the result key under which the reply comes back, and the phone side
        // uses that key to fill the RemoteInput results.
        dataMap.putString("return_key", remoteInput.getResultKey());
        dataMap.putString("label", DUMMY_STRING_ARRAY[0]);
        dataMap.putString("label_html",
                CharSequenceUtil.charSequenceToHtml(remoteInput.getLabel()));

        CharSequence[] charSequenceChoices = remoteInput.getChoices();
        if (charSequenceChoices != null) {
            // The choices are converted to HTML once; the same array is stored under both
            // "choices_html" and "choices". The reader only reads "choices_html".
            String[] choices = new String[charSequenceChoices.length];
            for (int i = 0; i < choices.length; ++i) {
                choices[i] = CharSequenceUtil.charSequenceToHtml(charSequenceChoices[i]);
            }
            dataMap.putStringArray("choices_html", choices);
            dataMap.putStringArray("choices", choices);
        }
        dataMap.putBoolean("allowFreeFormInput", remoteInput.getAllowFreeFormInput());
        return dataMap;
    }

    /**
     * Attaches the app icon as the "torsazo_app_icon" asset. It first decodes the launcher icon
     * resource through a package context with the wearable options, and if the package lookup
     * fails it asks PackageManager for the icon. Any miss leaves the key absent.
     */
    private static void populateAppIconInDataMap(DataMap notificationDataMap, Context c,
                                                 String appPackageName) {
        Drawable iconDrawable = null;
        try {
            Context appC = c.createPackageContext(appPackageName,  0);
            int iconId = appC.getApplicationInfo().icon;
            // An app whose icon id is 0 gets no drawable from this path, and the method then
            // returns without an asset.
            if (iconId != 0) {
                BitmapFactory.Options opts = AssetUtil.getBitmapOptionsForWearable();
                Bitmap bitmap = BitmapFactory.decodeResource(appC.getResources(), iconId, opts);
                iconDrawable = new BitmapDrawable(appC.getResources(), bitmap);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            try {
                iconDrawable = c.getPackageManager().getApplicationIcon(appPackageName);
            } catch (PackageManager.NameNotFoundException e2) {
                e2.printStackTrace();
            }
        }

        // Two early exits: no drawable, or a drawable that ImageUtils cannot turn into a bitmap.
        // In either case the map has no app icon and the reader falls back to the "icon" asset.
        if (iconDrawable == null) {
            return;
        }
        Bitmap appIconBitmap = ImageUtils
                .createBitmapFromDrawable(iconDrawable);
        if (appIconBitmap == null) {
            return;
        }

        notificationDataMap.putAsset("torsazo_app_icon", AssetUtil
                .createAssetFromBitmap(appIconBitmap));
    }

    /**
     * StatusBarNotification keys and NotificationListenerService rankings both need API 21 or
     * later, so callers guard those uses with this check.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Builds the path suffix used for a notification's data item. On Lollipop and later, with a
     * key present, it is the package plus the URL-encoded key; for example, key
     * "0|com.example.app|5|null|10010" becomes
     * "com.example.app/0%7Ccom.example.app%7C5%7Cnull%7C10010".
     */
    @SuppressLint("NewApi")
    public static String getNotificationKey(StatusBarNotification sbn) {
        try {
            if (isLollipop() && (sbn.getKey() != null)) {
                return sbn.getPackageName() + "/" + URLEncoder.encode(sbn.getKey(), "UTF-8");
            }
            // The fallback joins package, id and tag. A null tag becomes the text "null" by string
            // concatenation, so "com.example.app", id 5, no tag gives "com.example.app/5/null",
            // and tag "a b" gives "com.example.app/5/a+b".
            String encodedTag = (sbn.getTag() != null) ? URLEncoder.encode(sbn.getTag(), "UTF-8") : null;
            return sbn.getPackageName() + "/" + sbn.getId() + "/" + encodedTag;
        } catch (Exception e) {
            AppLog.debugError(TAG, "Fail to load UTF-8 charset", e);
        }
        // Reached only when encoding throws; the empty suffix makes the path plain "/notify/".
        return "";
    }

    /**
     * Same two forms as the StatusBarNotification overload, but a non-null key is used without the
     * Lollipop check.
     */
    public static String getNotificationKey(NotificationData data) {
        try {
            if (data.getKey() != null) {
                return data.getPackageName() + "/" + URLEncoder.encode(data.getKey(), "UTF-8");
            }
            String encodedTag = (data.getTag() != null) ? URLEncoder.encode(data.getTag(), "UTF-8") : null;
            return data.getPackageName() + "/" + data.getId() + "/" + encodedTag;
        } catch (Exception e) {
            AppLog.debugError(TAG, "Fail to load UTF-8 charset", e);
        }
        return "";
    }

    /**
     * Reads the same fields from a Bundle, each only if present. Missing entries stay null or 0,
     * so a bundle without "packageName" produces a suffix starting with "null/".
     */
    public static String getNotificationKey(Bundle data) {
        try {
            String key = null;
            if (data.containsKey("key")) {
                key = data.getString("key");
            }
            String tag = null;
            if (data.containsKey("tag")) {
                tag = data.getString("tag");
            }
            String packageName = null;
            if (data.containsKey("packageName")) {
                packageName = data.getString("packageName");
            }
            int id = 0;
            if (data.containsKey("id")) {
                id = data.getInt("id");
            }
            if (key != null) {
                return packageName + "/" + URLEncoder.encode(key, "UTF-8");
            }
            // Matches the fallback of the other overloads, so a bundle with id 5 and no tag or key
            // maps to the same "/5/null" ending.
            return packageName + "/" + id + "/" + ((tag != null) ? URLEncoder.encode(tag, "UTF-8") : null);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Rebuilds a displayable Notification from a received data item. It takes the identity fields
     * first so that actions, the content intent and pages can point back to the phone
     * notification.
     */
    public static Notification notificationFromDataItem(Context context,
                                                    TorsazoApiClient apiClient,
                                                    DataItemSource dataItem) {
        Bundle dataMap = dataItem.getDataMap().toBundle();

        // Extract notification info corresponding to this notification
        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.id = dataMap.getInt("torsazo_id");
        notificationInfo.packageName = dataMap.getString("torsazo_pkg");
        notificationInfo.tag = dataMap.getString("torsazo_tag");
        // The key is optional because only Lollipop and later senders write it; without it
        // NotificationInfo.key stays null and toBundle leaves it out.
        if (dataMap.containsKey("torsazo_key")) {
            notificationInfo.key = dataMap.getString("torsazo_key");
        }

        Notification notification = notificationFromBundle(context, apiClient, dataMap, notificationInfo);
        return notification;
    }

    /**
     * Reverses postNotification by reading the same keys. It is recursive, because each entry in
     * "pages" is itself rebuilt with this method and attached as a wearable page.
     */
    private static Notification notificationFromBundle(Context context,
                                                   TorsazoApiClient apiClient,
                                                   Bundle dataMap,
                                                   NotificationInfo notificationInfo) {
        CharSequence title = CharSequenceUtil.htmlToCharSequence(
                dataMap.getString("title_html"));
        CharSequence text = CharSequenceUtil.htmlToCharSequence(
                dataMap.getString("text_html"));
        CharSequence subText = (dataMap.getString("sub_text_html") != null) ?
                CharSequenceUtil.htmlToCharSequence(dataMap.getString("sub_text_html")) : null;

        // The base builder receives the text fields and the raw when, priority, chronometer and
        // defaults values copied on the phone; the defaults may gain DEFAULT_SOUND below.
        NotificationCompat.Builder builder = NotificationListenerHelper.createNotificationBuilder(
                NOTIFICATION_CHANNEL_STREAM_ID,
                NOTIFICATION_CHANNEL_STREAM_NAME)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSubText(subText)
                        .setWhen(dataMap.getLong("when"))
                        .setPriority(dataMap.getInt("priority"))
                        .setUsesChronometer(dataMap.getBoolean("uses_chronometer"))
                        .setDefaults(dataMap.getInt("defaults"));

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        Bundle extras = builder.getExtras();
        // Styles are set in order, and each setStyle replaces the previous one. Big text is set
        // first, a big picture overrides it, and inbox lines override both, so inbox wins when
        // several are present.
        CharSequence bigText = CharSequenceUtil.htmlToCharSequence(dataMap.getString("big_text_html"));
        if (bigText != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }
        // Marked local only, so the rebuilt copy is not bridged on to other devices.
        builder.setLocalOnly(true);

        if (dataMap.getBoolean("has_sound")) {
            builder.setDefaults(dataMap.getInt("defaults") | Notification.DEFAULT_SOUND);
        }
        builder.setVibrate(dataMap.getLongArray("vibrate"));
        if (dataMap.getBoolean("only_alert_once")) {
            builder.setOnlyAlertOnce(true);
        }

        // The small icon is always this app's own icon; the sender's icons travel as bitmaps in
        // the extras.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        Bitmap bitmap = null;
        Integer dominantColor = null;

        // The app icon is preferred over the notification's small icon asset. The dominant color
        // is applied only together with the app icon bitmap, and only when the map carries it.
        Asset asset = (Asset) dataMap.getParcelable("torsazo_app_icon");
        if (asset != null) {
            bitmap = TransformationUtils.fitToSize(
                    320,
                    AssetUtil.loadBitmapFromAsset(apiClient, asset));

            if (dataMap.containsKey("appIconDominantColor")) {
                dominantColor = dataMap.getInt("appIconDominantColor");
            }
        }
        if (bitmap == null) {
            asset = (Asset) dataMap.getParcelable("icon");
            if (asset != null) {
                bitmap = TransformationUtils.fitToSize(
                        320,
                        AssetUtil.loadBitmapFromAsset(apiClient, asset));
            }
        }
        if (bitmap != null) {
            extras.putParcelable("com.google.android.wearable.stream.ICON_BITMAP", bitmap);
            if (dominantColor != null) {
                extras.putInt("com.google.android.wearable.stream.extra.ICON_DOMINANT_COLOR", dominantColor);
            }
        }
        // Every bitmap asset below is loaded through the API client and fitted with fitToSize(320,
        // ...). An asset that fails to load leaves that field unset rather than failing the
        // rebuild.
        asset = (Asset) dataMap.getParcelable("large_icon");
        if (asset != null) {
            Bitmap reducedBitmap = TransformationUtils.fitToSize(
                    320,
                    AssetUtil.loadBitmapFromAsset(apiClient, asset));
            if (reducedBitmap != null) {
                builder.setLargeIcon(reducedBitmap);
            }
        }
        asset = (Asset) dataMap.getParcelable("big_picture");
        if (asset != null) {
            Bitmap reducedBitmap = TransformationUtils.fitToSize(
                    320,
                    AssetUtil.loadBitmapFromAsset(apiClient, asset));
            if (reducedBitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(reducedBitmap);
                builder.setStyle(bigPictureStyle);
            }
        }
        asset = (Asset) dataMap.getParcelable("background");
        if (asset != null) {
            Bitmap reducedBitmap = TransformationUtils.fitToSize(
                    320,
                    AssetUtil.loadBitmapFromAsset(apiClient, asset));
            if (reducedBitmap != null) {
                wearableExtender.setBackground(reducedBitmap);
            }
        }
        asset = (Asset) dataMap.getParcelable("content_icon");
        if (asset != null) {
            Bitmap reducedBitmap = TransformationUtils.fitToSize(
                    320,
                    AssetUtil.loadBitmapFromAsset(apiClient, asset));
            if (reducedBitmap != null) {
                extras.putParcelable("com.google.android.wearable.stream.CONTENT_ICON_BITMAP", reducedBitmap);
            }
        }
        // Each default here matches the value postNotification skips writing. For example, an
        // absent "gravity" restores 80, the same value the sender left out.
        wearableExtender.setContentIconGravity(
                dataMap.getInt("content_icon_gravity", 8388613));
        wearableExtender.setContentAction(
                dataMap.getInt("content_action_index", -1));
        wearableExtender.setGravity(dataMap.getInt("gravity", 80));
        wearableExtender.setCustomSizePreset(
                dataMap.getInt("size_preset", 0));
        wearableExtender.setCustomContentHeight(
                dataMap.getInt("custom_content_height"));
        wearableExtender.setStartScrollBottom(dataMap.getBoolean("start_scroll_bottom"));
        wearableExtender.setHintAvoidBackgroundClipping(
                dataMap.getBoolean("avoid_background_clipping"));
        wearableExtender.setHintScreenTimeout(
                dataMap.getInt("screen_timeout", 0));

        // An empty array is treated like a missing one and sets no style, but the non-null array
        // is still copied into the "android.textLines" extra further down.
        String[] htmlLines = dataMap.getStringArray("inbox_lines");
        if (htmlLines != null && htmlLines.length > 0) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < htmlLines.length; ++i) {
                inboxStyle.addLine(CharSequenceUtil.htmlToCharSequence(htmlLines[i]));
            }
            builder.setStyle(inboxStyle);
        }

        // The loop index becomes the action index carried in the action intent, so the order of
        // this list must match the sending side.
        ArrayList<Bundle> actionDataMapList =
                dataMap.getParcelableArrayList("actions");
        if (actionDataMapList != null) {
            for (int i = 0; i < actionDataMapList.size(); ++i) {
                builder.addAction(getActionFromData(context, apiClient, i, false,
                        actionDataMapList.get(i), notificationInfo));
            }
        }

        ArrayList<Bundle> wearableActionDataMapList =
                dataMap.getParcelableArrayList("wearable_actions");
        if (wearableActionDataMapList != null) {
            for (int i = 0; i < wearableActionDataMapList.size(); ++i) {
                wearableExtender.addAction(getActionFromData(context, apiClient, i, true,
                        wearableActionDataMapList.get(i), notificationInfo));
            }
        }

        // The tap goes to a service intent that carries the stream item identity instead of the
        // original PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier intent with the same
        // request code.
        if (dataMap.getBoolean("has_content_intent", false)) {
            Intent intent = new Intent("com.google.android.clockwork.stream.bridger.NotificationBridgerService.NOTIFICATION_CONTENT_INTENT");
            intent.putExtra("com.google.android.wearable.stream.REMOTE_STREAM_ITEM_ID", notificationInfo.toBundle());
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, requestCodeOf(notificationInfo), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            wearableExtender.setContentIntentAvailableOffline(false);
        }

        // Pages share the parent's NotificationInfo, so their actions and content intents refer to
        // the same phone notification.
        ArrayList<Bundle> pageDataMapList = dataMap.getParcelableArrayList("pages");
        if (pageDataMapList != null) {
            for (int i = 0; i < pageDataMapList.size(); ++i) {
                wearableExtender.addPage(
                        notificationFromBundle(context, apiClient,
                                pageDataMapList.get(i), notificationInfo));
            }
        }

        String group = dataMap.getString("group_key");
        if (group != null) {
            // The group name is prefixed with the package, so a group named "g" from
            // "com.example.app" becomes "com.example.app:g" and cannot merge with another app's
            // group of the same name.
            builder.setGroup(notificationInfo.packageName + ":" + group);
            if (dataMap.getBoolean("is_group_summary")) {
                builder.setGroupSummary(true);
            }
        }
        builder.setSortKey(dataMap.getString("sort_key"));

        // The remote package name and stream item identity travel in the extras, so later handling
        // of this notification can refer back to the phone item.
        extras.putString("com.google.android.wearable.stream.REMOTE_PACKAGE_NAME", notificationInfo.packageName);
        extras.putBundle("com.google.android.wearable.stream.REMOTE_STREAM_ITEM_ID", notificationInfo.toBundle());

        if (htmlLines != null) {
            CharSequence[] sequences = new CharSequence[htmlLines.length];
            for (int i = 0; i < htmlLines.length; ++i) {
                sequences[i] = CharSequenceUtil.htmlToCharSequence(htmlLines[i]);
            }
            extras.putCharSequenceArray("android.textLines", sequences);
        }
        if (dataMap.getBoolean("hint_hide_icon")) {
            wearableExtender.setHintHideIcon(true);
        }
        if (dataMap.getBoolean("hint_show_background_only")) {
            wearableExtender.setHintShowBackgroundOnly(true);
        }
        // An absent key counts as matching, because the sender writes it only for the false case.
        if (dataMap.getBoolean("matches_interruption_filter", true)) {
            extras.putBoolean("com.google.android.wearable.stream.REMOTE_MATCHES_INTERRUPTION_FILTER", true);
        }

        // The wearable extender is applied last, after every page, action and hint has been added
        // to it.
        Notification notification = builder.extend(wearableExtender).build();
        return notification;
    }

    /** One request code per notification, so its pending intents don't replace another's. */
    private static int requestCodeOf(NotificationInfo notificationInfo) {
        // Combines all four identity fields, with null written as "null". For example, package
        // "com.example.app", no key, no tag and id 5 hash the string
        // "com.example.app/null/null/5".
        return (notificationInfo.packageName + "/" + notificationInfo.key + "/"
                + notificationInfo.tag + "/" + notificationInfo.id).hashCode();
    }

    /**
     * Builds one rebuilt action whose PendingIntent reports the action index and list type back
     * through the stream service. The action carries its icon bitmap, its remote inputs and its
     * wearable labels.
     */
    private static NotificationCompat.Action getActionFromData(
            Context context, TorsazoApiClient apiClient,
            int index, boolean onlyWear, Bundle actionDataMap, NotificationInfo notificationInfo) {
        CharSequence title = CharSequenceUtil.htmlToCharSequence(
                actionDataMap.getString("title_html"));
        Intent intent = new Intent("com.google.android.clockwork.stream.bridger.NotificationBridgerService.NOTIFICATION_ACTION");
        intent.putExtra("com.google.android.wearable.stream.REMOTE_STREAM_ITEM_ID", notificationInfo.toBundle());
        intent.putExtra("action_index", index);
        intent.putExtra("is_wearable_action", onlyWear);
        // Mixes the notification's code with the index and list flag so that each action gets its
        // own PendingIntent. With a notification code of 0, index 2 gives 62 for a normal action
        // and 63 for a wearable one; int overflow only wraps the value.
        int requestCode = 31 * (31 * requestCodeOf(notificationInfo) + index) + (onlyWear ? 1 : 0);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The icon resource id is 0 because the icon travels as a bitmap in the extras, not as a
        // resource of this app.
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(
                0, title, pendingIntent);
        Bitmap bitmap = null;

        Asset asset = (Asset) actionDataMap.getParcelable("icon");
        if (asset != null) {
            bitmap = TransformationUtils.fitToSize(
                    320,
                    AssetUtil.loadBitmapFromAsset(apiClient, asset));
            if (bitmap != null) {
                builder.getExtras().putParcelable("com.google.android.wearable.stream.ACTION_ICON_BITMAP", bitmap);
            }
        }

        // Remote inputs are restored in the order they were sent, so each result key lines up with
        // the input that produced it.
        ArrayList<Bundle> remoteInputDataList =
                actionDataMap.getParcelableArrayList("remote_inputs");
        if (remoteInputDataList != null) {
            for (Bundle remoteInputData : remoteInputDataList) {
                builder.addRemoteInput(remoteInputFromData(remoteInputData));
            }
        }

        NotificationCompat.Action.WearableExtender wearableExtender =
                new NotificationCompat.Action.WearableExtender();
        // Marking the action not available offline reflects that it runs on the phone, not on the
        // watch.
        wearableExtender.setAvailableOffline(false);
        wearableExtender.setInProgressLabel(CharSequenceUtil.htmlToCharSequence(
                actionDataMap.getString("inProgressLabelHtml")));
        wearableExtender.setConfirmLabel(CharSequenceUtil.htmlToCharSequence(
                actionDataMap.getString("confirmLabelHtml")));
        wearableExtender.setCancelLabel(CharSequenceUtil.htmlToCharSequence(
                actionDataMap.getString("cancelLabelHtml")));
        builder.extend(wearableExtender);

        return builder.build();
    }

    /**
     * Rebuilds a RemoteInput from its result key, HTML label, free-form flag and, when present,
     * its HTML choices; the plain "label" and "choices" entries are not read.
     */
    private static RemoteInput remoteInputFromData(Bundle remoteInputData) {
        String resultKey = remoteInputData.getString("return_key");
        CharSequence label = CharSequenceUtil.htmlToCharSequence(
                remoteInputData.getString("label_html"));
        boolean allowFreeFormInput = remoteInputData.getBoolean("allowFreeFormInput");
        RemoteInput.Builder builder = new RemoteInput.Builder(resultKey)
                .setLabel(label)
                .setAllowFreeFormInput(allowFreeFormInput);

        String[] choices =
                remoteInputData.getStringArray("choices_html");
        if (choices != null) {
            CharSequence[] sequences = new CharSequence[choices.length];
            for (int i = 0; i < choices.length; ++i) {
                sequences[i] = CharSequenceUtil.htmlToCharSequence(choices[i]);
            }
            builder.setChoices(sequences);
        }
        return builder.build();
    }

    /**
     * Identity of one phone notification, filled from data item fields or from JSON. It is passed
     * into intents as a Bundle so that the phone can locate the original notification.
     */
    static class NotificationInfo {

        public int id;
        public String packageName;
        public String tag;
        public String key;

        /**
         * Private, but still reachable from the enclosing class as a nested class; the other
         * instances come from JsonParser.fromJson.
         */
        private NotificationInfo() {}

        /**
         * Writes the same "torsazo_" keys used in the data item, and omits the key when it is
         * null, as notificationFromDataItem does.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("torsazo_pkg", packageName);
            bundle.putString("torsazo_tag", tag);
            bundle.putInt("torsazo_id", id);
            if (key != null) {
                bundle.putString("torsazo_key", key);
            }
            return bundle;
        }

    }

    /**
     * JSON payload of an SMS reply: the destination number and the message body.
     */
    static class SMSContext {

        public String number;
        public String body;

        private SMSContext() {}
    }

    /**
     * Asks the platform for the default SMS package on KitKat and later. It keeps
     * "com.android.mms" when the platform is older, when the answer is null, or when the call
     * throws.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getDefaultSms(Context context) {
        String defaultSmsAppPkgName = NOTIFICATION_SMS_PACKAGE_NAME;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String appName = Telephony.Sms.getDefaultSmsPackage(context);
                if (appName != null) {
                    defaultSmsAppPkgName = appName;
                }
            }
        } catch (Exception e) {
        }

        return defaultSmsAppPkgName;
    }

    /**
     * Sends the phone's current time in milliseconds, its time zone id and its 24-hour setting as
     * JSON on the "/datetime/time_changed" message path.
     */
    public static void syncTimeToWear(Context context) {
        TorsazoApiClient client = TorsazoClient.getInstance(context);
        DateTimeData data = new DateTimeData();
        data.companionTime = System.currentTimeMillis();
        data.timeZone = TimeZone.getDefault().getID();
        data.is24Hour = DateFormat.is24HourFormat(context);

        // The DateTimeData fields are serialized with fastjson, and the resulting JSON text
        // becomes the message bytes.
        String dataString = JSON.toJSONString(data);
        DebugLogger.debug(TAG, "syncTimeToWear %s", dataString);

        WearableApi.MESSAGE_API.sendMessage(client, "xxx", "/datetime/time_changed", dataString.getBytes());
    }
}
