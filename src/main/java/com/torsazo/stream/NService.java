/*
 * Acts as a singleton callback for a NotificationListenerService and forwards phone notifications
 * to a watch. A posted notification first passes a chain of package, flag, setting and content
 * filters. It then goes onto an Rx subject that waits 400 ms, checks that the notification is
 * still active, and hands it to StreamManagerReceiver.postNotificationToWatch2. Removals clear the
 * per-sender caches and are passed on to StreamManagerReceiver.removeNotificationToWatch, unless
 * the removal came from a cancel the watch itself asked for. Local broadcasts from the wear side
 * cancel, open, fire actions (with remote input) or resync notifications. When the QQ setting is
 * on, QQ messages are instead merged into a local notification. initNService must run before the
 * subject is used, so both listener callbacks call it first.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.widget.RemoteViews;

import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.R;
import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.LegacyNotificationUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import speech.sdk.AppContext;
import speech.sdk.FileLogger;
import speech.sdk.Logger2;
import speech.sdk.NotificationListenerCallbacks;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.TransferLogger;
import speech.sdk.WakeLockUtils;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class NService extends NotificationListenerCallbacks {

    public static final String CALENDAR_PKG = "com.android.calendar";
    public static final String GMAIL = "com.google.android.gm";
    public static final String GOOGLE_MAP_PKG = "com.google.android.apps.maps";

    /**
     * SPECIAL_NOTI reuses WX_PKG and QQ_PKG by index, so isWeixin and isQQ depend on these two
     * constants.
     */
    public static final String QQ_PKG = "com.tencent.mobileqq";
    public static final String OPTIMIZE_QQ_PKG = "com.torsazo.op.qq";
    public static final String WX_PKG = "com.tencent.mm";
    public static final String OPTIMIZE_SMS_PKG = "com.torsazo.op.sms";

    /**
     * Channel id and name handed to NotificationListenerHelper.createNotificationBuilder when the
     * merged QQ notification is built in onNotificationPosted.
     */
    private static final String NOTIFICATION_CHANNEL_NSERVICE_ID =
        "notification_nservice_id";
    private static final String NOTIFICATION_CHANNEL_NSERVICE_NAME =
        "notification_nservice_name";

    /**
     * 不转发通知的包名
     */
    private static final String[] NO_POST_NOTIFICATION = new String[] {
        "com.google.android.gms",
        "com.google.android.wearable.app",
        "com.google.android.wearable.app.cn"
    };

    /**
     * onNotificationPosted checks this list before any other filter, so these packages are dropped
     * even when no setting would block them.
     */
    private static final List<String> NO_POST_NOTIFICATION_LIST =
        Arrays.asList(NO_POST_NOTIFICATION);
    private static final String TAG = "NCService";
    /**
     * Index 0 (WX_PKG) is read by isWeixin and index 1 (QQ_PKG) by isQQ, so reordering this array
     * swaps what both methods match.
     */
    private static final String[] SPECIAL_NOTI = {WX_PKG, QQ_PKG};
    /**
     * Splits a QQ ticker into sender and message at the first colon; for example "Bob:hi" gives
     * sender "Bob" and message "hi".
     */
    private static final String DIVIDER = ":";
    /**
     * GROUP_START and GROUP_END mark a trailing parenthesised part of the sender, which
     * onNotificationPosted treats as a group name and moves to the sender position.
     */
    private static final String GROUP_START = "(";
    private static final String GROUP_END = ")";
    /**
     * Large icons cached per QQ sender title; this is static, so it is shared by every instance.
     * Entries are dropped when the matching merged notification is removed.
     */
    private static final HashMap<String, Bitmap> mLargeIcons =
        new HashMap<String, Bitmap>();
    /**
     * Merged QQ message history per sender, newest first. The sender is also the tag of the local
     * notification, and its hashCode is the notification id, which onNotificationRemoved uses to
     * find the entry again.
     */
    private static final HashMap<String, String> mMessages =
        new HashMap<String, String>();
    /**
     * Merged WeChat text per title, written into EXTRA_TEXT before forwarding and cleared when a
     * WeChat notification with that title is removed.
     */
    private static final HashMap<String, String> mWeixinMessages =
            new HashMap<String, String>();
    /**
     * Per-package limit for postActiveNotifications. The count is only checked before it is
     * incremented, so at most 13 notifications per package are reposted.
     */
    private static final int MAX_COUNT = 12;
    /**
     * Set by onBind and cleared by onUnbind; while false, the delayed filter drops every
     * notification.
     */
    public static boolean sBinded;
    /**
     * Serves twice: as the delay before a posted notification is checked and forwarded, and as the
     * window in which a post followed by a removal of the same notification gets file-logged.
     */
    public static final int MIN_NOTIFICATION_POST_REMOVE_TIME = 400;
    /**
     * Set by onListenerConnected or by seeing a notification with id 2222. Cleared by onCreate,
     * onBind, onUnbind, onDestroy and onListenerDisconnected. Read through
     * isNotificationServiceConnected.
     */
    private static boolean sNotificationServiceConnected;
    /**
     * Holds the application context rather than the context passed in, because the singleton
     * outlives any single caller.
     */
    private Context mCtx;

    public static final String IS_QQ = "extras.qq";

    /**
     * Used with String.matches, so the whole value must fit; the two (.*) groups let the marker
     * appear anywhere. Since '.' does not match line breaks, a multi-line value never matches.
     */
    private static final String PATTERN = "(.*)条新消息(.*)";
    /**
     * Non-null while a ResyncTask is running; resyncNoti starts no second task until onPostExecute
     * sets this back to null.
     */
    private ResyncTask mResyncTask;
    /**
     * Click intent taken by reflection from the Google Maps big content view. A watch action sends
     * it once and then clears it, and removing a Maps notification also clears it.
     */
    private PendingIntent mGoogleMapIntent;
    /**
     * Stays null when external storage is not mounted; logApp tries again to create it on each
     * call.
     */
    private FileLogger mFileLogger;

    /**
     * The three wear actions and RESYNC are the only actions mNotificationReceiver is registered
     * for in initNService.
     */
    public static final String SEND_NOTIFICATION_ACTION_FROM_WEAR =
        "send.notification.action.from.wear";
    public static final String OPEN_NOTIFICATION_FROM_WEAR =
        "open.notification.from.wear";
    public static final String CANCEL_NOTIFICATION_FROM_WEAR =
        "cancel.notification.from.wear";

    /**
     * Extras key whose presence alone, whatever its value, stops onNotificationPosted from
     * forwarding the notification.
     */
    public static final String DISALLOW_TICWEAR = "disallow.ticwear";

    /**
     * 同步通知信息
     */
    public static final String RESYNC = "sync.notification.action";
    /**
     * Weak, so the singleton does not keep the service alive; every use checks get() for null
     * first.
     */
    private WeakReference<NotificationListenerService> mNotifyService;
    /**
     * Reset by onDestroy, so the next posted or removed callback after a restart registers
     * receivers and builds the subject again.
     */
    private boolean isInitted = false;
    /**
     * elapsedRealtime of the last post that got past the package blacklist, paired with
     * mPreNotiKey for the post-then-remove check.
     */
    private long mPreTime;
    /**
     * Key of the notification the watch last asked to cancel. onNotificationRemoved does not
     * report that removal back to the watch. A new post and every wear broadcast reset it to null.
     */
    private NotiKey mPreCanceldNotiKey;

    private NService(Context context) {
        mCtx = context.getApplicationContext();
    }

    private static volatile NService sInstance = null;

    /**
     * Double-checked locking on a volatile field. Only the context of the first call is used;
     * later calls return the same instance and ignore their argument.
     */
    public static NService getsInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (NService.class) {
                if (sInstance == null) {
                    sInstance = new NService(ctx);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(NotificationListenerService service) {
        Logger2.info(TAG, "onCreate ..................");
        // Called before any notification callback, so mNotifyService is set before initNService's
        // filter or mNotificationReceiver dereference it.
        mNotifyService = new WeakReference<NotificationListenerService>(service);
        sNotificationServiceConnected = false;
    }

    /**
     * Created in initNService; onNotificationPosted pushes notifications into it with onNext.
     */
    private PublishSubject<StatusBarNotification> mSbnSubject;
    /**
     * Read by skipWhenScreenAwake; initialised in initNService and then flipped by
     * mScreenReceiver.
     */
    private boolean mIsScreenOn;
    private BroadcastReceiver mScreenReceiver;

    /**
     * Runs at most once per service lifetime. It is called lazily from the post and remove callbacks.
     */
    public void initNService() {
        if (isInitted) {
            return;
        }
        isInitted = true;
        // Pipeline: onNext, then a 400 ms delay, then a filter that checks the notification is
        // still active, then the subscriber, which posts it to the watch. In RxJava 1, delay
        // without a scheduler emits on the computation scheduler, so the filter and subscriber run
        // off the main thread.
        mSbnSubject = PublishSubject.create();

        mSbnSubject.delay(MIN_NOTIFICATION_POST_REMOVE_TIME,
                TimeUnit.MILLISECONDS)
                .filter(new Func1<StatusBarNotification, Boolean>() {
                    @Override
                    public Boolean call(StatusBarNotification sbn) {

                        Logger2.info(TAG, "call, sBinded: " + sBinded);
                        // Once the listener is unbound, nothing queued during the delay is
                        // forwarded.
                        if (!sBinded) {
                            return false;
                        }
                        NotificationListenerService service = mNotifyService.get();
                        if (service == null) {
                            return false;
                        }
                        // From Lollipop on, the notification is checked by its exact key. A
                        // SecurityException from that lookup counts as valid, so the notification
                        // is still forwarded.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                && !TextUtils.isEmpty(sbn.getKey())) {

                            try {
                                // If sbn.getKey() is available and the notification exists in NotificationService, it should be considered valid.
                                StatusBarNotification[] sbns = service.getActiveNotifications(new String[] {sbn.getKey()});
                                boolean hasActiveNotification = sbns != null && sbns.length > 0;
                                Logger2.info(TAG, "has active notifications: " + hasActiveNotification);
                                return hasActiveNotification;
                            } catch (SecurityException e) {
                                Logger2.debug(TAG, "error when getActiveNotifications", e);
                                return true;
                            }
                        }
                        // Before Lollipop, or without a key, a match on id and package among all
                        // active notifications is enough; the tag is not compared.
                        String pkgName = sbn.getPackageName();
                        if (TextUtils.isEmpty(pkgName)) {
                            Logger2.info(TAG, "package name is empty.");
                            return false;
                        }
                        StatusBarNotification[] sbns = getActiveNotifications(service);
                        // A null active list, which getActiveNotifications returns on any failure,
                        // drops the notification.
                        if (sbns == null) {
                            Logger2.info(TAG, "active notification is empty.");
                            return false;
                        }
                        for (int i = 0; i < sbns.length; i++) {
                            if (sbn.getId() == sbns[i].getId()
                                    && pkgName.equals(sbns[i].getPackageName())) {
                                Logger2.info(TAG, "hit matched notification.");
                                return true;
                            }
                        }
                        return false;
                    }
                }
                )
                .subscribe(new Action1<StatusBarNotification>() {
                    @Override
                    public void call(StatusBarNotification sbn) {
                        Logger2.info(TAG, "call postNotificationToWatch2");
                        if (mNotifyService.get() != null) {
                            try {
                                StreamManagerReceiver.postNotificationToWatch2(mNotifyService.get(), sbn);
                            } catch (Exception e) {
                                Logger2.debug(TAG, " post notification error ", e);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger2.debug(TAG, " post notification error ", throwable);
                    }
                });

        // These actions are sent through LocalBroadcastManager, so only broadcasts from inside
        // this process reach mNotificationReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NService.CANCEL_NOTIFICATION_FROM_WEAR);
        intentFilter.addAction(NService.OPEN_NOTIFICATION_FROM_WEAR);
        intentFilter.addAction(NService.SEND_NOTIFICATION_ACTION_FROM_WEAR);
        intentFilter.addAction(NService.RESYNC);
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(
                mNotificationReceiver, intentFilter);
        // The screen state is read once here and then tracked by SCREEN_ON and SCREEN_OFF broadcasts.
        mIsScreenOn = isScreenOn(mCtx);
        // Screen on and off broadcasts are only delivered to receivers registered at runtime,
        // which is why this receiver is created here and not declared statically.
        mScreenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mIsScreenOn = false;
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mIsScreenOn = true;
                }
            }
        };
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter2.addAction(Intent.ACTION_SCREEN_ON);
        mCtx.registerReceiver(mScreenReceiver, intentFilter2);

        // Static, so onNotificationRemoved can call ignoreDeleteEvent on it; onDestroy unregisters
        // it and sets it to null.
        sDateEventReceiver = new NotificationDataEventReceiver();
        DataEventDispatcher.registerReceiver(sDateEventReceiver);
        initLog();
    }

    /**
     * Creates the file logger under the external storage directory only when storage is mounted;
     * otherwise the field stays null.
     */
    private void initLog() {
        if (mFileLogger == null
                && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
            String dir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/companion/noti";
            mFileLogger = new FileLogger(dir, "noti", "0");
        }
    }

    private void logApp(String log) {
        if (mFileLogger == null) {
            initLog();
        }
        if (mFileLogger != null) {
            mFileLogger.write(TAG, log, null);
        }
    }

    @NonNull
    private NotiKey getNotiKey(StatusBarNotification sbn) {
        String key = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = sbn.getKey();
        }
        NotiKey notiKey = new NotiKey(sbn.getPackageName(), sbn.getId(),
                sbn.getTag(), key);
        return notiKey;
    }

    @Override
    public void onBind(Intent intent) {
        Logger2.info(TAG, " onBind ..................");
        sBinded = true;
        sNotificationServiceConnected = false;
    }

    @Override
    public void onUnbind(Intent intent) {
        Logger2.info(TAG, " onUnbind ..................");
        sBinded = false;
        sNotificationServiceConnected = false;
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, " onDestroy ..................");
        LocalBroadcastManager.getInstance(mCtx)
                .unregisterReceiver(mNotificationReceiver);
        if (mScreenReceiver != null) {
            mCtx.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        DataEventDispatcher.removeReceiver(sDateEventReceiver);
        sDateEventReceiver = null;
        isInitted = false;
        sNotificationServiceConnected = false;
    }

    @Override
    public void onListenerConnected() {
        sNotificationServiceConnected = true;
        Logger2.info(TAG, " onListenerConnected ..................");
    }

    @Override
    public void onListenerDisconnected() {
        sNotificationServiceConnected = false;
        Logger2.info(TAG, " onListenerDisconnected ..................");
    }

    /**
     * Each filter below returns early, so its order decides which check drops a notification
     * first. Only non-QQ notifications, or all notifications when the QQ setting is off, are
     * pushed into the delayed subject. QQ notifications with the setting on instead update
     * mMessages and repost a merged local notification, provided the watch link is connected.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onNotificationPosted(StatusBarNotification msg) {
        if (msg == null) {
            return;
        }

        // Lazy setup; the calls after this depend on mSbnSubject and the receivers that
        // initNService creates.
        initNService();

        if (msg.getId() == 2222) {
            // 收到该 id 的通知即视为监听已连接
            sNotificationServiceConnected = true;
        }
        Logger2.debug(TAG, " post sbn %s", msg.getNotification());
        String packageName = msg.getPackageName();

        if (NO_POST_NOTIFICATION_LIST.contains(packageName)) {
            return;
        }

        // Recorded before the later filters, so even a notification dropped below can trigger the
        // fast post-then-remove log in onNotificationRemoved.
        mPreNotiKey = getNotiKey(msg);
        mPreTime = SystemClock.elapsedRealtime();
        Context ctx = mCtx;
        Notification n = msg.getNotification();
        boolean isGroupSummary = NotificationCompat.isGroupSummary(n);
        // Gmail group summaries are dropped; other group summaries continue and are dropped
        // further down only if their title is empty.
        if (isGroupSummary) {

            // do not handle gmail group summary
            if (GMAIL.equals(packageName)) {
                return;
            }
        }

        // The two missing-icon checks below only log; the notification is still processed.
        boolean aboveMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (aboveMarshmallow && (n.getSmallIcon() == null)) {
            Logger2.info(TAG, "M notification no small icon " + packageName);
        }
        if (!aboveMarshmallow && (n.icon == 0)) {
            Logger2.info(TAG, " notification no small icon " + packageName);
        }
        // When CheckAwService.awModeClosed is set, local-only notifications are not forwarded.
        if (CheckAwService.awModeClosed
                && NotificationCompat.getLocalOnly(n)) {
            Logger2.info(TAG, " compat mode and notification is local only "
                    + packageName);
            return;
        }

        Bundle extras = NotificationCompat.getExtras(n);
        if (extras != null && extras.containsKey(DISALLOW_TICWEAR)) {
            Logger2.info(TAG, " DISALLOW_TICWEAR noti ");
            return;
        }
        // A positive EXTRA_PROGRESS marks a progress notification, which is dropped; a progress of
        // 0 or a missing value does not drop it.
        if (extras != null) {
            int progress = extras.getInt(Notification.EXTRA_PROGRESS, 0);
            if (progress > 0) {
                Logger2.info(TAG, " filter progress noti ");
                return;
            }
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (isGroupSummary && TextUtils.isEmpty(title)) {
                return;
            }
        }

        // A new post means the last cancel requested by the watch no longer needs to suppress a
        // removal.
        mPreCanceldNotiKey = null;

        // When the skip-when-screen-on setting is enabled and the screen is on, nothing is
        // forwarded.
        if (skipWhenScreenAwake(ctx)) {
            Logger2.info(TAG, " skipWhenScreenAwake ");
            return;
        }

        // The app's own notifications flagged extra.sms or IS_QQ, such as the merged QQ
        // notification built below, skip notificationIsEmpty. That check also returns true for
        // blacklisted packages and when previews are off.
        boolean filterBlacklist = true;
        if (extras != null && packageName.equals(mCtx.getPackageName())) {
            if (extras.getBoolean("extra.sms", false)
                    || extras.getBoolean(IS_QQ, false)) {
                filterBlacklist = false;
            }
        }

        if (filterBlacklist && notificationIsEmpty(msg)) {
            Logger2.info(TAG, " filterBlacklist and notification is empty ");
            return;
        }

        // When the SMS setting is on, notifications from the default SMS app are dropped.
        String sms = StreamManagerReceiver.getDefaultSms(ctx);
        if (NotificationDataSetting.getIsSms(ctx)
                && packageName.equals(sms)) {
            Logger2.info(TAG, " is default sms noti ");
            return;
        }

        // Rewrites the Maps notification in place, setting its large icon and its actions, before
        // it is queued for forwarding.
        if (isGoogleMap(packageName)) {
            Logger2.info(TAG, packageName);
            parseGoogleMaps(extras, n);
        }

        // 去除进行中的通知
        if (!CALENDAR_PKG.equals(packageName)
                && !isGoogleMap(packageName)
                && ((n.flags & Notification.FLAG_NO_CLEAR) != 0
                        || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0)) {
            // Ongoing or no-clear notifications are dropped unless they carry a media session.
            // Calendar and Maps are exempt from this check.
            if (extras == null
                    || !extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
                Logger2.info(TAG, " skip ongoing noti ");
                return;
            }
        }

        Logger2.debug(TAG, " noti is group summary %s ", isGroupSummary);
        // QQ
        boolean skipQQ = NotificationDataSetting.getIsQQMessage(ctx);
        if (skipQQ
                && isWeixin(msg.getPackageName())
                && n.tickerText != null) {
            String tickerText = n.tickerText.toString();
            CharSequence t = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null) {
                String title = t.toString();
                this.appendMessage(mWeixinMessages, title, tickerText);
                extras.putCharSequence(Notification.EXTRA_TEXT, mWeixinMessages.get(title));
            }
        }

        // From here on, skipQQ is true only for QQ notifications with the setting on. Those are
        // kept out of the subject and handled by the merge code below.
        skipQQ = skipQQ && isQQ(msg.getPackageName());
        Logger2.info(TAG, "skipQQ: " + skipQQ);

        if (!skipQQ) {
            mSbnSubject.onNext(msg);
        }
        // The merge only runs for QQ when the watch link is connected; otherwise the QQ
        // notification is neither forwarded nor merged.
        if (!TransmitionClient.getInstance().isConnected()
                || !skipQQ
                || !isQQ(msg.getPackageName())) {
            return;
        }

        CharSequence t = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence c = extras.getCharSequence(Notification.EXTRA_TEXT);

        if (t == null || c == null) {
            return;
        }
        String title = t.toString();
        String content = c.toString();
        // Only notifications whose title and text both lack the "new messages" summary pattern
        // fill the icon cache, and only the first icon per title is kept.
        if (this.isSingleQQMessage(title, content)) {
            if (!mLargeIcons.containsKey(title)) {
                Bitmap icon = (Bitmap) extras
                        .getParcelable(Notification.EXTRA_LARGE_ICON);
                if (icon != null) {
                    mLargeIcons.put(title, icon);
                }
            }
        }

        if (n.tickerText == null) {
            return;
        }
        String tickerText = n.tickerText.toString();
        // Example: ticker "Alice(Team):hi" splits into sender "Alice(Team)" and message "hi". The
        // sender ends with ")" and "(" sits at index 5, which is greater than 0, so the result is
        // sender "Team" and message "Alice:hi". A sender that starts with "(" is left as it is.
        int index = tickerText.indexOf(DIVIDER);
        if (index == -1) {
            return;
        }
        String sender = tickerText.substring(0, index).trim();
        String message = tickerText.substring(index + 1).trim();
        if (sender.endsWith(GROUP_END) && sender.lastIndexOf(GROUP_START) > 0) {
            int startIndex = sender.lastIndexOf(GROUP_START);
            int endIndex = sender.length() - 1;
            String preffix = sender.substring(0, startIndex);
            sender = sender.substring(startIndex + 1, endIndex);
            message = preffix + DIVIDER + message;
        }

        // History is kept per resolved sender, so all messages of one group share a single entry.
        this.appendMessage(mMessages, sender, message);

        // The collapsed text shows only the latest message, while BigTextStyle shows the whole
        // history stored in mMessages.
        NotificationCompat.Builder b = NotificationListenerHelper
                .createNotificationBuilder(NOTIFICATION_CHANNEL_NSERVICE_ID,
                        NOTIFICATION_CHANNEL_NSERVICE_NAME);
        b.setContentTitle(sender);
        b.setContentText(message);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(mMessages.get(sender));
        bigStyle.setBigContentTitle(sender);
        b.setStyle(bigStyle);
        if (NotificationDataSetting.getIsMessageVibrate(ctx)) {
            b.setVibrate(new long[] {
                500
            });
        }
        // A cached icon for this sender wins; otherwise the current notification's large icon is
        // used.
        Bitmap icon = mLargeIcons.get(sender);
        if (icon == null) {
            icon = (Bitmap) extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        }
        b.setLargeIcon(icon);
        b.setContentIntent(n.contentIntent);
        b.setCategory(Notification.CATEGORY_MESSAGE);
        b.setWhen(System.currentTimeMillis());
        b.setSmallIcon(R.drawable.tic);
        b.setAutoCancel(true);
        Bundle bundle = new Bundle();
        // Marks the merged notification so that, when it comes back through onNotificationPosted
        // from this app's package, it skips the blacklist and empty-content check.
        bundle.putBoolean(IS_QQ, true);
        b.setExtras(bundle);
        NotificationManagerCompat nm = NotificationManagerCompat
                .from(mCtx);
        // Tag sender and id sender.hashCode() mean a new message from the same sender replaces the
        // earlier merged notification, and onNotificationRemoved can find the history entry again.
        nm.notify(sender, sender.hashCode(), b.build());
    }

    /**
     * 检测屏幕是否解锁
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenNotLocked(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return !mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * 检测屏幕是否亮屏
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context
                    .getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    /**
     * Depends on mIsScreenOn, which is only tracked after initNService has run.
     */
    private boolean skipWhenScreenAwake(Context ctx) {
        return NotificationDataSetting.isSkipWhenScreenOn(ctx)
                && mIsScreenOn;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean notificationIsEmpty(StatusBarNotification msg) {
        String packageName = msg.getPackageName();
        if (!isNotificationPost(packageName)) {
            Logger2.info(TAG, "noti in blacklist");
            return true;
        }
        Notification n = msg.getNotification();
        if (!TextUtils.isEmpty(n.tickerText)) {
            return false;
        }

        Bundle extras = NotificationCompat.getExtras(n);

        String title = "";
        String text = "";

        if (extras != null) {
            if (extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                title = extras.getCharSequence(
                        Notification.EXTRA_TITLE).toString();
            }
            if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                text = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }

            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return this.remoteViewsIsEmpty(mCtx, n.contentView);
    }

    /**
     * 检查remoteViews中是否没有文字
     */
    public boolean remoteViewsIsEmpty(Context context, RemoteViews rv) {
        boolean isEmpty = true;
        if (rv != null) {
            Pair<CharSequence, CharSequence> pair = RemoteViewExtractor
                    .extractRemoteViewText(context, rv);
            if (!TextUtils.isEmpty(pair.first)
                    || !TextUtils.isEmpty(pair.second)) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    /**
     * Puts the newest message first, separated by a blank line; for example, stored "a" plus msg
     * "b" becomes "b\n\na". A stored empty string counts as no history.
     */
    public void appendMessage(HashMap<String, String> messages, String title,
            String msg) {
        String value = messages.get(title);
        if (!TextUtils.isEmpty(value)) {
            value = msg + "\n\n" + value;
        } else {
            value = msg;
        }
        messages.put(title, value);
    }

    public static boolean isQQ(String pkg) {
        return SPECIAL_NOTI[1].equals(pkg);
    }

    private boolean isGoogleMap(String pkg) {

        return GOOGLE_MAP_PKG.equals(pkg);
    }

    /**
     * Only bigContentView is inspected, so a Maps notification without one is left unchanged.
     */
    private void parseGoogleMaps(Bundle bundles, Notification n) {
        if (bundles == null || n == null) {
            return;
        }

        RemoteViews rv = n.bigContentView;
        this.buildGoogleMapIcon(n, rv, bundles);
    }

    /**
     * Reads the private mActions list of the RemoteViews by reflection. A SetOnClickPendingIntent
     * action supplies mGoogleMapIntent, and any action with a bitmap field becomes the large icon,
     * the last one found winning. From KitKat, the notification's actions are then replaced by a
     * single exit action using mGoogleMapIntent, which may be null.
     */
    private void buildGoogleMapIcon(Notification n, RemoteViews rv,
            Bundle bundles) {
        if (rv == null || bundles == null) {
            return;
        }
        // getDeclaredFields only covers fields declared by the runtime class itself, not inherited
        // ones.
        Field[] fields = rv.getClass().getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return;
        }

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                if (field.getName().equals("mActions")) {
                    Logger2.verbose(TAG, field.getName());
                    if (field.get(rv) == null
                            || !(field.get(rv) instanceof List)) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    List<Object> items = (List<Object>) field.get(rv);
                    for (Object item : items) {
                        if (item == null) {
                            continue;
                        }
                        Field[] fields2 = item.getClass().getDeclaredFields();
                        Class<?> clazz = item.getClass();
                        String className = clazz.getName();
                        if (className.contains("SetOnClickPendingIntent")) {
                            mGoogleMapIntent = this.getNotificationActions(item);
                        }

                        Object obj = this.isFieldContains(item, "bitmap",
                                fields2);
                        if (obj != null && obj instanceof Bitmap) {
                            Bitmap bitmap = (Bitmap) obj;
                            bundles.putParcelable(Notification.EXTRA_LARGE_ICON,
                                    bitmap);
                        }
                    }
                    // only above kitkat support new way to add action to
                    // notification
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        Notification.Action actionExt = new Notification.Action(R.drawable.close_card,
                                mCtx.getString(R.string.google_maps_navi_exit),
                                mGoogleMapIntent);
                        n.actions = new Notification.Action[] {
                            actionExt
                        };
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Despite its name, returns the value on obj of the first field called name, or null when no
     * field matches, an input is missing, or access fails.
     */
    private Object isFieldContains(Object obj, String name, Field[] fields) {
        if (TextUtils.isEmpty(name) || fields == null || fields.length <= 0
                || obj == null) {
            return null;
        }

        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                field.setAccessible(true);
                if (field.getName().equals(name)) {
                    return field.get(obj);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the value of a field named pendingIntent declared on the object's class, or null
     * when there is none.
     */
    private PendingIntent getNotificationActions(Object obj) {
        Field[] fields = obj.getClass().getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return null;
        }

        try {
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.getName().equals("pendingIntent")) {
                    return (PendingIntent) field.get(obj);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isWeixin(String pkg) {
        return SPECIAL_NOTI[0].equals(pkg);
    }

    /**
     * 是否是单条的qq消息
     */
    public boolean isSingleQQMessage(String title, String content) {

        return !title.matches(PATTERN) && !content.matches(PATTERN);
    }

    @SuppressLint("NewApi")
    @Override
    public void onNotificationRemoved(StatusBarNotification msg) {
        if (msg == null) {
            return;
        }

        initNService();

        NotiKey notiKey = getNotiKey(msg);
        // Only the most recent post is compared. A removal of that same notification within 400 ms
        // of its post writes the package name to the file log.
        if (mPreNotiKey != null) {
            if (mPreNotiKey.isSameNotification(notiKey)
                    && SystemClock.elapsedRealtime() - mPreTime <= MIN_NOTIFICATION_POST_REMOVE_TIME) {
                logApp(msg.getPackageName());
            }
        }

        String packageName = msg.getPackageName();
        Context ctx = mCtx;
        // A removal of the app's own merged QQ notification is matched first by tag; if that
        // fails, the id is compared with each sender's hashCode, and the history and icon are
        // cleared.
        if (ctx.getPackageName().equals(packageName)) {
            String tag = msg.getTag();
            if (tag != null && mMessages.containsKey(tag)) {
                mMessages.remove(tag);
                mLargeIcons.remove(tag);
            } else {
                int id = msg.getId();
                Iterator<String> keySet = mMessages.keySet().iterator();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    if (id == key.hashCode()) {
                        mMessages.remove(key);
                        mLargeIcons.remove(key);
                        break;
                    }
                }
            }
        } else if (isWeixin(packageName)) {

            Notification n = msg.getNotification();
            Bundle extras = NotificationCompat.getExtras(n);
            CharSequence t = extras
                    .getCharSequence(Notification.EXTRA_TITLE);
            if (t != null) {
                String title = t.toString();
                mWeixinMessages.remove(title);
            }
        } else if (isQQ(packageName)) {
            // do nothing
        } else if (isGoogleMap(packageName)) {
            if (mGoogleMapIntent != null) {
                mGoogleMapIntent = null;
            }
        }

        // The watch already dropped this notification, so reporting the removal again is skipped.
        if (mPreCanceldNotiKey != null
                && mPreCanceldNotiKey.isSameNotification(notiKey)) {
            Logger2.info(TAG, "duplicate delete message");
            return;
        }
        // The key returned for the removal is passed to the data event receiver so that it can
        // ignore the delete event coming back for it.
        String key = StreamManagerReceiver.removeNotificationToWatch(mCtx, msg);
        sDateEventReceiver.ignoreDeleteEvent(key);
    }

    private static NotificationDataEventReceiver sDateEventReceiver;
    /**
     * Reads key, tag, packageName and id from the extras, using null or 0 when absent. On Lollipop
     * and later, a non-null key is used to find or cancel the notification; otherwise package, id
     * and tag are used.
     */
    public BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mNotifyService.get() == null) {
                return;
            }
            String action = intent.getAction();
            Bundle b = intent.getExtras();
            String key = null;
            if (b.containsKey("key")) {
                key = b.getString("key");
            }
            String tag = null;
            if (b.containsKey("tag")) {
                tag = b.getString("tag");
            }
            String packageName = null;
            if (b.containsKey("packageName")) {
                packageName = b.getString("packageName");
            }
            int id = 0;
            if (b.containsKey("id")) {
                id = b.getInt("id");
            }

            // Every wear broadcast clears the pending cancel marker; only a cancel sets it again
            // below.
            mPreCanceldNotiKey = null;

            if (action.equals(CANCEL_NOTIFICATION_FROM_WEAR)) {
                try {
                    // Set before cancelling, so the onNotificationRemoved that the cancel triggers
                    // is recognised and not reported back to the watch.
                    mPreCanceldNotiKey = new NotiKey(packageName, id, tag, key);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && key != null) {
                        Logger2.debug(TAG, "cancelNotification  key %s", key);
                        mNotifyService.get().cancelNotification(key);
                    } else {
                        Logger2.debug(TAG, "cancelNotification  tag %s id %s ", tag, id);
                        mNotifyService.get().cancelNotification(packageName, tag, id);
                    }
                } catch (Exception e) {
                    TransferLogger.error(TAG, "Fail to cancel the notification in statusBar", e);
                }
            } else if (action.equals(OPEN_NOTIFICATION_FROM_WEAR)) {
                // If the active list cannot be read, the watch is told to remove its copy.
                StatusBarNotification[] sbns = getActiveNotifications(mNotifyService.get());
                if (sbns == null) {
                    StreamManagerReceiver.removeNotificationToWatch(context, b);
                    return;
                }
                for (int j = 0, size = sbns.length; j < size; j++) {
                    StatusBarNotification msg = sbns[j];
                    // && binds tighter than ||, so a non-null key matches by key alone and a null
                    // key matches by package, id and tag.
                    if (key != null && NotificationDataEventReceiver.isSameNotification(msg, key)
                            || (key == null && NotificationDataEventReceiver.isSameNotification(packageName, id, tag,
                                    msg))) {

                        Notification n = msg.getNotification();
                        // Fires the content intent, then cancels the status bar entry only if it
                        // is auto-cancel. A copy posted by this app is also cancelled through
                        // NotificationManagerCompat.
                        sendIntent(n.contentIntent);
                        if ((n.flags & Notification.FLAG_AUTO_CANCEL)
                                == Notification.FLAG_AUTO_CANCEL) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                    && key != null) {
                                mNotifyService.get().cancelNotification(key);
                            } else {
                                mNotifyService.get().cancelNotification(packageName, tag, id);
                            }
                        }

                        if (msg.getPackageName().equals(mCtx.getPackageName())) {
                            NotificationManagerCompat.from(mCtx).cancel(
                                    msg.getTag(),
                                    msg.getId());
                        }

                        return;
                    }
                }
                // No active notification matched, so the watch is told to drop its stale copy.
                StreamManagerReceiver.removeNotificationToWatch(context, b);
            } else if (action.equals(SEND_NOTIFICATION_ACTION_FROM_WEAR)) {
                // A missing action_index reads as 0. is_wearable selects the WearableExtender
                // action list instead of the normal actions.
                int actionIndex = b.getInt("action_index");
                boolean isWearable = b.getBoolean("is_wearable", false);
                StatusBarNotification[] sbns = getActiveNotifications(mNotifyService.get());
                if (sbns == null) {
                    return;
                }
                Bundle results = b.getBundle("remote_input_results");
                for (int j = 0, size = sbns.length; j < size; j++) {
                    StatusBarNotification msg = sbns[j];
                    if (key != null && NotificationDataEventReceiver.isSameNotification(msg, key)
                            || (key == null && NotificationDataEventReceiver.isSameNotification(packageName,
                                    id, tag, msg))) {

                        if (isWearable) {
                            NotificationCompat.WearableExtender exten =
                                    new NotificationCompat.WearableExtender(msg.getNotification());
                            List<NotificationCompat.Action> actions = exten.getActions();
                            if (actions != null) {
                                if (actionIndex < actions.size()) {
                                    NotificationCompat.Action action2 = actions.get(actionIndex);
                                    PendingIntent pending = action2.actionIntent;
                                    if (results != null) {
                                        sendWithRemoteInputResults(context, pending, action2.getRemoteInputs(),
                                                results, packageName);
                                    } else {
                                        sendIntent(pending);
                                    }
                                }
                            }
                            // For wearable actions, the first matching notification ends the
                            // handling even when the index is out of range.
                            return;
                        }

                        if (actionIndex < NotificationCompat.getActionCount(msg.getNotification())) {
                            NotificationCompat.Action action2 =
                                    NotificationCompat.getAction(msg.getNotification(), actionIndex);
                            PendingIntent pending = action2.actionIntent;
                            if (results != null) {
                                sendWithRemoteInputResults(context, pending, action2.getRemoteInputs(), results,
                                        packageName);
                            } else {
                                sendIntent(pending);
                            }
                        } else if (GOOGLE_MAP_PKG.equals(packageName)
                                && mGoogleMapIntent != null) {
                            sendIntent(mGoogleMapIntent);
                            // 只发送一次
                            mGoogleMapIntent = null;
                        }

                        break;
                    }
                }
            } else if (action.equals(RESYNC)) {
                resyncNoti();
            }
        }

        // Builds a fill-in Intent carrying the remote input results and sends it with the
        // PendingIntent. Gmail first gets extra results through LegacyNotificationUtil. A
        // cancelled PendingIntent is only printed.
        private void sendWithRemoteInputResults(Context ctx,
                PendingIntent pending, RemoteInput[] inputs, Bundle results,
                String packageName) {
            try {
                if (results != null) {
                    Intent intent = new Intent();
                    if (packageName.equals(GMAIL)) {
                        LegacyNotificationUtil.addRemoteInputResultsToIntentForGmail(intent, results);
                    }
                    RemoteInput.addResultsToIntent(inputs, intent, results);
                    pending.send(ctx, 0, intent);
                    return;
                }
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        // The wake lock is taken even when the intent is null; a cancelled intent is only printed.
        private void sendIntent(PendingIntent intent) {
            WakeLockUtils.acquireWakeLock(mCtx);
            if (intent != null) {
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns null for a null service or when the service throws, so every caller must treat null
     * as "unknown".
     */
    public static StatusBarNotification[] getActiveNotifications(NotificationListenerService service) {
        if (service == null) {
            return null;
        }
        try {
            return service.getActiveNotifications();
        } catch (Exception e) {
            TransferLogger.error(TAG, "getActiveNotifications error ", e);
            return null;
        } // 获取系统通知栏通知
    }

    /**
     * False when message preview is turned off; otherwise false only for packages on the
     * blacklist.
     */
    public boolean isNotificationPost(String packageName) {
        if (!NotificationDataSetting.getIsMessagePreview(mCtx)) {
            return false;
        }

        List<String> list = NotificationDataSetting.getBlacklistPackageName(mCtx);

        return !list.contains(packageName);
    }

    public static boolean isNotificationServiceConnected() {
        return sNotificationServiceConnected;
    }

    /**
     * Putting an extra makes getExtras return a bundle for mNotificationReceiver, which reads that
     * bundle directly.
     */
    public static void resync(Context ctx) {
        Intent intent = new Intent(RESYNC);
        intent.putExtra("key", RESYNC);
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(
                intent);
    }

    /**
     * Takes a snapshot of the active notifications now and starts a ResyncTask, unless one is
     * already running.
     */
    protected void resyncNoti() {
        if (mNotifyService.get() == null) {
            return;
        }
        if (mResyncTask == null) {
            try {
                StatusBarNotification[] notifications = getActiveNotifications(mNotifyService.get());
                mResyncTask = new ResyncTask();
                mResyncTask.execute(notifications);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reposts every active notification through onNotificationPosted, so the usual filters apply.
     * The loop also updates mPreNotiKey and mPreTime each time. Per package, the 1st through 13th
     * notifications are posted; the 14th finds count 13, which is greater than 12, and is skipped.
     */
    protected void postActiveNotifications() {
        if (mNotifyService.get() == null) {
            return;
        }
        try {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            StatusBarNotification[] notifications = getActiveNotifications(mNotifyService.get());
            if (notifications == null || notifications.length == 0) {
                return;
            }
            for (int i = 0; i < notifications.length; i++) {
                String packageName = notifications[i].getPackageName();
                Integer count = map.get(packageName);
                if (count == null) {
                    map.put(packageName, 1);
                } else {
                    if (count > MAX_COUNT) {
                        continue;
                    }
                    map.put(packageName, ++count);
                }

                onNotificationPosted(notifications[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the snapshot from the watch in the background, then reposts the active notifications
     * on the main thread. Clearing mResyncTask last allows the next resync to start.
     */
    class ResyncTask extends AsyncTask<StatusBarNotification, Void, Void> {

        @Override
        protected Void doInBackground(StatusBarNotification... params) {

            StreamManagerReceiver.deleteNotification(mCtx, params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            postActiveNotifications();
            mResyncTask = null;
        }

    }

    /**
     * Key of the last posted notification that got past the package blacklist, compared in
     * onNotificationRemoved.
     */
    private NotiKey mPreNotiKey;

}
