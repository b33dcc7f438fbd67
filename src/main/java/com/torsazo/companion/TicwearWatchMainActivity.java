/*
 * Main screen of a phone companion app for a paired watch. It first waits for the Bluetooth and
 * phone-state permissions, then builds the wearable API client, views, account data and pop-up ad
 * state. Connection news arrives through the client callbacks (the initial connected-nodes query,
 * peer connect and disconnect, connection failure) and is turned into messages for UIHandler. On
 * the main thread these messages set the static STATUS, enable or disable the device menu items
 * and redraw the header. STATUS also decides whether the notification-service warning may appear.
 * Ads come from a stored JSON list, are skipped for 24 hours once shown, and are queued on the
 * pop-up manager, which onStart enables and onStop disables.
 */
package com.torsazo.companion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.TicwearStatusView;
import com.torsazo.companion.view.WearHealthView;
import com.torsazo.companion.view.WearableContentView;
import com.torsazo.feedback.FeedbackActivity;
import com.torsazo.log.Properties;
import com.torsazo.log.page.PageTracker;
import com.torsazo.stream.NService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.watch.DataLayerListenerService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.common.base.TicwatchModels;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import speech.sdk.JsonFormatter;
import speech.sdk.AppContext;
import speech.sdk.Logger;
import speech.sdk.DataEvent;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.WearableApi;
import speech.sdk.InputValidator;
import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefs;
import speech.sdk.ReceiverManager;
import speech.sdk.DeviceBinder;
import speech.sdk.CompanionTracker;
import speech.sdk.OldTracker;
import speech.sdk.PushClickTracker;
import speech.sdk.AdStatus;
import speech.sdk.AdRequestFactory;
import speech.sdk.AdImageLoader;
import speech.sdk.PopAd;
import speech.sdk.PopAdStore;
import speech.sdk.PermissionChecker;
import speech.sdk.RegionUtils;
import speech.sdk.AppBaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.JsonParser;
import speech.sdk.LogUtils;
import speech.sdk.LifecycleHelper;
import speech.sdk.FindWatchController;
import speech.sdk.NotificationBroadcasts;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.AppListSyncReceiver;
import speech.sdk.CardData;
import speech.sdk.AppChecker;
import speech.sdk.ModuleInitializer;
import speech.sdk.AvatarTransformation;
import speech.sdk.ConnectedNodeStore;
import speech.sdk.HealthDataSync;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * The activity registers itself as the listener for preference changes, popup-menu clicks, view
 * clicks, API client connection events, wearable messages and peer changes, so every connection
 * and UI event comes back into this one instance.
 */
public class TicwearWatchMainActivity extends AppBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        PopupMenu.OnMenuItemClickListener, View.OnClickListener,
        TorsazoApiClient.ConnectionCallbacks, TorsazoApiClient.OnConnectionFailedListener,
        DataEventTargetReceiver, MessageApi.MessageListener, NodeApi.PeerListener {

    public static final String WATCH_PAIRED = "watch_paired";
    /**
     * These three public codes are handled by UIHandler, which is passed to the pop-up manager's
     * showPopUps. They are kept apart from the private connection codes 1 to 3 and from 1027.
     */
    public static final int MSG_UPDATE_HEADER = 1024;
    public static final int MSG_DISMISS_UPDATING_DIALOG = 1025;
    public static final int MSG_SHOW_BACKENDS_AD = 1026;
    protected WearableContentView mContentView;
    private static final String TAG = "MainActivity";
    private static final int REQUEST_CODE_MUST_PERM_REQUEST = 1;

    /**
     * The three connection codes are both UIHandler message codes and the values stored in STATUS.
     * This lets the status view and the notification receiver compare STATUS against them
     * directly.
     */
    private static final int MSG_DISCONNECTED = 3;
    private static final int MSG_BT_CONNECTED = 1;
    private static final int MSG_CLOUD_CONNECTED = 2;
    private static final int MSG_DISMISS_FIND_DIALOG = 1027;
    /**
     * Six taps on the device name within a 4000 ms window open the debug screen. See the
     * device_name branch of onClick.
     */
    private static final int DEBUG_CLICK_SUM = 6;
    private static final int DEBUG_CLICK_TIME_INTERVAL = 4000;
    /**
     * STATUS is static, so it is shared by every instance and keeps the last connection message
     * handled. It starts at 0, which matches none of the three codes, so the notification receiver
     * ignores broadcasts until a connection message has been processed.
     */
    private static int STATUS;
    private static final String BLUETOOTH_STATUS = "bluetooth_status";
    private static final String CONNECTED = "connected";
    private TextView mDeviceNameTv;
    private ImageView mUserHeadImg;
    private View mMainViews;
    private TicwearStatusView mStatusView;
    private ImageView mMoreView;
    private View mAuthorizeView;
    private PopupMenu mPopupMenu;
    private TorsazoApiClient mApiClient;
    private Node2 mConnectedNode;
    private CompositeSubscription mRegistrationHub = new CompositeSubscription();
    private NotificationListenerHelper mNotificationUtil;
    private UIHandler mUIHandler;
    /**
     * This flag is true while a setInitStatus query is in flight. The peer callbacks clear it
     * under mLock, so a query result that arrives after a fresher peer event is thrown away
     * instead of overwriting it.
     */
    private volatile boolean mBegingGettingNodes = false;
    /**
     * This zero-length array serves only as the monitor that guards mBegingGettingNodes and the
     * connected-nodes result handling.
     */
    private final byte[] mLock = new byte[0];
    private PopUpMananger mPopUpManager;
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A local broadcast asks for the notification-service check. The dialog is considered
            // only while STATUS says the watch is reachable over Bluetooth or the cloud. A
            // disconnected watch, or no status yet, shows nothing.
            if ("com.torsazo.companion.ACTION_TRIGGER_NSERVICE".equals(action)) {
                boolean isBind = NService.sBinded;
                LogUtils.log(TAG, "onReceive STATUS = " + STATUS + ", isBind = " + isBind);
                if (STATUS == MSG_BT_CONNECTED || STATUS == MSG_CLOUD_CONNECTED) {
                    showNServiceUnavailableDialog();
                }
            }
        }
    };
    private ConfirmDialog mNotificationDialog;
    private SharedPreferences mPreference;
    private MenuItem mDisConnectMenuItem;
    private MenuItem mFindWatchMenuItem;
    private MenuItem mSyncAppMenuItem;
    /**
     * This flag remembers whether the disconnect, find-watch and sync-app items should be enabled.
     * The popup menu copies it when it is built, and setTvBtDisClickable updates it.
     */
    private boolean mDisConnectMenuItemEnable;
    private FindWatchController mFindWatchHelper;
    protected WearHealthView mHealthView;
    private ConfirmDialog mDeviceAlertDialog;
    private int mDebugClickNum = 0;
    /**
     * This list holds the sorted ads waiting to be shown. It stays null when the user is logged
     * in, because loadPopAdList is never called then. It is also null while the first fetch of an
     * empty stored list is still pending.
     */
    private List<PopAd> mPopList;
    private ConfirmDialog mPushTextDialog;
    private BroadcastReceiver mPopSyncReceiver;
    /**
     * This is the ad at the head of mPopList that was picked for display. It is null when the list
     * is missing or the head ad was skipped as recently shown.
     */
    private PopAd mCurrentPopAd;

    private CompositeSubscription mCompositeSubscription;
    private List<CardData> mRecycleList = new ArrayList<>();

    private static final String[] MUST_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.READ_PHONE_STATE
    };
    private AccountInfo2 mAccountInfo;

    /**
     * On API 23 and above this launches the permission activity with request code 1, and
     * onActivityResult picks up the outcome. Debug builds use a different rationale string, which
     * is passed as both rationale arguments. On older releases it does nothing.
     */
    private void checkMustPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String rationale;
            if (Logger.isDebug()) {
                rationale = getString(R.string.main_permission_denied_rationale_debug);
            } else {
                rationale = getString(R.string.main_permission_denied_rationale);
            }
            PermissionActivity.startPermissionForResult(this, REQUEST_CODE_MUST_PERM_REQUEST,
                    MUST_PERMISSIONS, rationale, rationale);
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log(TAG, "onCreate: " + this);
        setContentView(R.layout.ticwear_main_activity);
        // init runs only once both permissions are held. Otherwise it is deferred to
        // onActivityResult, and until then mApiClient and mPopUpManager stay null, which onStart
        // and onResume check.
        if (PermissionChecker.hasPermissions(this, MUST_PERMISSIONS)) {
            init();
        } else {
            checkMustPermissions();
        }
    }

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("companion");
    }


    /**
     * The order of steps matters here. mPopUpManager must be assigned before initView, because
     * initView may call loadPopAdImageFromNetwork, which offers an AD task. initData must run
     * before bindViewData, because the avatar reads mAccountInfo. mFindWatchHelper is created
     * before the menu can be used.
     */
    private void init() {
        mApiClient = new TorsazoApiClient.Builder(getApplicationContext())
                .addApi(WearableApi.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mNotificationUtil = new NotificationListenerHelper(getApplicationContext());
        mPreference = getSharedPreferences("settings", MODE_PRIVATE);
        mPreference.registerOnSharedPreferenceChangeListener(this);
        mPopUpManager = PopUpMananger.getInstance();
		initView();
        initData();

        LifecycleHelper.reset();
        // The receiver manager is registered only when AppChecker reports no login.
        if (!AppChecker.isLoggedIn(this)) {
            ReceiverManager.getInstance().register(getApplicationContext());
        }
        DataEventDispatcher.registerReceiver(this);
        ModuleInitializer.init();

        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_create");

        Intent intent = getIntent();
        // When the launching intent carries bluetooth_status "connected", the device menu items
        // are enabled right away, before the connected-nodes query answers. The menu already
        // exists at this point because initView ran above.
        if (intent.getStringExtra(BLUETOOTH_STATUS) != null && intent.getStringExtra
                (BLUETOOTH_STATUS).equals(CONNECTED)) {
            setTvBtDisClickable(true);
        }
        IntentFilter filter = new IntentFilter("com.torsazo.companion.ACTION_TRIGGER_NSERVICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, filter);
        //pull blacklist from server, no matter is login in or not.
        if (NotificationDataSetting.needUpdateBlackListFromServer(AppContext.getInstance())) {
            NotificationDataSetting.updateBlackListFromServer(AppContext.getInstance(),
                    AppInitializer.getInstance(this).appRequestQueue);
        }
        // onStop switches pop-ups off again and onStart back on. showNServiceUnavailableDialog
        // shows nothing while they are disabled.
        mPopUpManager.setPopUpsEnabled(true);
        // The two first-run pop-up tasks are queued only once. The persisted first-open flag is
        // then set, so later launches skip them.
        if (!CompanionSetting.getFirstOpen()) {
            mPopUpManager.offerTask(PopUpMananger.PopUpTask.VIDEO);
            mPopUpManager.offerTask(PopUpMananger.PopUpTask.MIUI);
            CompanionSetting.setFirstOpen(true);
        }
        mFindWatchHelper = new FindWatchController(this);
        bindViewData();
        initDeviceAlertDialog();
    }

    /**
     * This confirm dialog is opened from the popup menu's pair_new_device entry. Submit sends an
     * empty-payload factory_reset message to the watch, removes the device locally, then
     * dismisses. Neither the back key nor an outside touch can cancel it, so the user must choose
     * a button.
     */
    private void initDeviceAlertDialog() {
        mDeviceAlertDialog = new ConfirmDialog(this);
        CharSequence title = getString(R.string.tips_unintall_other_watch_title, getString(R.string
                .ticwear_os_name));
        CharSequence message = getString(R.string.tips_unintall_other_watch, getString(R.string
                .ticwear_os_name), getString(R.string.ticwear_os_name));
        mDeviceAlertDialog.setTitleAndMessage(title, message);
        mDeviceAlertDialog.setButtonTexts(getString(R.string.cancel), getString(R.string.confirm));
        mDeviceAlertDialog.setCancelable(false);
        mDeviceAlertDialog.setCanceledOnTouchOutside(false);
        mDeviceAlertDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                mDeviceAlertDialog.dismiss();
            }

            @Override
            public void onSubmit() {
                TransmitionClient.getInstance().sendMessage("/companion/factory_reset",
                        new byte[0]);
                TicwearMainUIHelper.deleteDevice(TicwearWatchMainActivity.this);
                mDeviceAlertDialog.dismiss();
            }
        });
    }

	public void initView() {
        // The handler is created here, on the main thread, so its messages and posts run on the
        // main looper. This holds even when they are sent from API client callback threads.
        mUIHandler = new UIHandler(this);
        Intent intent = getIntent();
        // A launch with the CHECK_UPDATE action counts as a push-notification click and is passed
        // to the push tracker.
        if (TextUtils.equals(intent.getAction(), "com.torsazo.companion.action.CHECK_UPDATE")) {
            PushClickTracker.handlePushIntent(intent);
        }
        mHealthView = (WearHealthView) findViewById(R.id.health_view);
        mContentView = (WearableContentView) findViewById(R.id.content_view);
        mStatusView = (TicwearStatusView) findViewById(R.id.header);
        mUserHeadImg = (ImageView) findViewById(R.id.back_img);
        mUserHeadImg.setOnClickListener(this);
        mMoreView = (ImageView) findViewById(R.id.more);
        mMoreView.setOnClickListener(this);
        mDeviceNameTv = (TextView) findViewById(R.id.device_name);
        mDeviceNameTv.setOnClickListener(this);
        // A long press on the device name opens the advanced settings screen. A long press on the
        // control-center text does the same.
        mDeviceNameTv.setOnLongClickListener(view -> {
            startActivity(new Intent(TicwearWatchMainActivity.this, AdvanceSettingActivity.class));
            OldTracker.getInstance().trackClick("advance_setting_entry");
            return true;
        });
		mMainViews = findViewById(R.id.main_layout);
        // Ads are loaded only for users who are not logged in. For logged-in users mPopList stays
        // null, and loadPopAdImageFromNetwork then clears mCurrentPopAd.
        if (!AppChecker.isLoggedIn(this)) {
            mPopList = loadPopAdList();
        }
        loadPopAdImageFromNetwork();
        initMorePopupView();
        initContentView();
    }

    /**
     * The "more" link opens the full content screen. The control-center text gets the same
     * long-press shortcut as the device name, and its plain clicks go to onClick.
     */
    private void initContentView() {
        mContentView.setMoreClickListener(view -> startActivity(new Intent(TicwearWatchMainActivity
                .this, TicwearContentActivity.class)));
        mContentView.getControlCenterTv().setOnLongClickListener(view -> {
            startActivity(new Intent(TicwearWatchMainActivity.this, AdvanceSettingActivity.class));
            OldTracker.getInstance().trackClick("advance_setting_entry");
            return true;
        });
        mContentView.getControlCenterTv().setOnClickListener(this);
        refreshDataList();
    }

    /**
     * The list is rebuilt from TicwearMainUIHelper's items and handed to the content view.
     */
    private void refreshDataList() {
        mRecycleList.clear();
        mRecycleList = TicwearMainUIHelper.getTicwearItems(this);
        mContentView.setContentData(mRecycleList);
    }

    /**
     * The menu is themed through a ContextThemeWrapper and forced to show icons. The three device
     * items start in the state stored in mDisConnectMenuItemEnable. The webchat and weibo entries
     * are hidden whenever RegionUtils.isOversea returns true.
     */
    private void initMorePopupView() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
                R.style.PopupMenu);
        mPopupMenu = new PopupMenu(contextThemeWrapper, this.findViewById(R.id.more));
        TicwearUiUtils.setForceShowIcon(mPopupMenu);
        mPopupMenu.inflate(R.menu.watch_more_menu);
        mPopupMenu.setOnMenuItemClickListener(this);
        String wearModel = CompanionSetting.getWearModel();
        LogUtils.log(TAG, "invalidateNavigationMenu wearModel " + wearModel + ", " + (TicwatchModels
                .isTicwatch(wearModel) && !AppChecker.isLoggedIn(this)));

        mDisConnectMenuItem = mPopupMenu.getMenu().findItem(R.id.disconnect_device);
        mDisConnectMenuItem.setEnabled(mDisConnectMenuItemEnable);
        mFindWatchMenuItem = mPopupMenu.getMenu().findItem(R.id.find_watch);
        mFindWatchMenuItem.setEnabled(mDisConnectMenuItemEnable);
        mSyncAppMenuItem = mPopupMenu.getMenu().findItem(R.id.sync_app);
        mSyncAppMenuItem.setEnabled(mDisConnectMenuItemEnable);
        mPopupMenu.getMenu().findItem(R.id.webchat).setVisible(!RegionUtils.isOversea());
        mPopupMenu.getMenu().findItem(R.id.weibo).setVisible(!RegionUtils.isOversea());
    }

    /**
     * mAccountInfo is a snapshot taken before the refresh. A cached account is refreshed and a
     * missing one is loaded. The returned subscription, if any, is kept so onDestroy can cancel
     * it.
     */
    private void initData() {
        mAccountInfo = AccountManager.getInstance().getAccountInfo();
        mCompositeSubscription = new CompositeSubscription();
        Subscription subscription;
        if (AccountManager.getInstance().getAccountInfo() != null) {
            subscription = AccountManager.refreshAccountInfo(this);
        } else {
            subscription = AccountManager.loadAccountInfo(this);
        }
        if (subscription != null) {
            mCompositeSubscription.add(subscription);
        }
    }

    /**
     * Logged-in users see their avatar. Others see a back arrow, and onClick then treats a tap on
     * that image as finish.
     */
    private void bindViewData() {
        if (AppChecker.isLoggedIn(this)) {
            updateAvatar();
        } else {
            mUserHeadImg.setImageResource(R.drawable.ic_title_back);
        }
    }

	@Override
	public void onActivityResult( int requestCode, int resultCode, final Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
        LogUtils.log(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " +
                resultCode);
        if (requestCode == REQUEST_CODE_MUST_PERM_REQUEST && resultCode == Activity.RESULT_OK) {
            init();
            // onStart has already run without a client, so connect the new one here.
            mApiClient.connect();
        }
	}

    /**
     * When the stored JSON is empty, this fires an ad request (argument 2) and registers a
     * receiver for "action_pop_ready", then returns null. The receiver later parses the stored
     * list and runs the image step. onDestroy unregisters it. When a list is already stored, it is
     * parsed and returned at once.
     */
    private List<PopAd> loadPopAdList() {
        String adListJson = PopAdStore.getInstance().getPopList();
        if (TextUtils.isEmpty(adListJson)) {
            CompanionApplication.getInstance().appRequestQueue.add(AdRequestFactory
                    .createRequest(getApplicationContext(), 2));
            IntentFilter filter = new IntentFilter("action_pop_ready");
            mPopSyncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("action_pop_ready".equals(action)) {
                        String popJson = PopAdStore.getInstance().getPopList();
                        mPopList = parsePopList(popJson);
                        LogUtils.log(TAG, "fetch pop list success");
                        loadPopAdImageFromNetwork();
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(mPopSyncReceiver, filter);
            return null;
        } else {
            return parsePopList(adListJson);
        }
    }

    /**
     * The list from fastjson is sorted in place by PopAd's natural order whenever it has entries.
     * The first element after sorting is the ad that loadPopAdImageFromNetwork considers.
     */
    private List<PopAd> parsePopList(String json) {
        List<PopAd> list = JSON.parseArray(json, PopAd.class);
        if (list != null && list.size() > 0) {
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Glide.with on a finishing or destroyed activity raises an error, so the load is skipped in
     * that case. A non-empty head URL loads through the avatar transformation with a placeholder.
     * An empty one shows the default head image.
     */
    private void updateAvatar() {
        if (mAccountInfo == null) {
            return;
        }
        String headUrl = mAccountInfo.headUrl;
        if (!isFinishing() && !isDestroyed()) {
            if (!TextUtils.isEmpty(headUrl)) {
                Glide.with(this).load(headUrl).placeholder(R.drawable
                        .ic_head_big).transform(new BitmapTransformation[]{new AvatarTransformation(this)})
                        .into(mUserHeadImg);
            } else {
                mUserHeadImg.setImageResource(R.drawable.ic_head_big);
            }
        }
    }

    /**
     * The version gets a "v" prefix, so "2.3.1" becomes "v2.3.1". An empty version gives "".
     */
    public String getAppVersionName() {
        String versionName = AppChecker.getAppVersion();
        return versionName.isEmpty() ? "" : "v" + versionName;
    }

    @Override
    public void onBackPressed() {
        // The app-wide exit routine runs before the default back handling finishes the activity.
        AppInitializer.getInstance(this).appExit();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both calls are skipped while the permissions are still pending, because init has not
        // created the client or the pop-up manager.
        if (mApiClient != null) {
            mApiClient.connect();
        }
        if (mPopUpManager != null) {
            mPopUpManager.setPopUpsEnabled(true);
        }

        OldTracker.getInstance().trackPageEvent(
                this.getClass().getName(), "page_start");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.log(TAG, "onResume: " + this);
        // A null mPopUpManager means init has not run, so nothing here may touch the views or the
        // handler yet.
        if (mPopUpManager == null) {
            return;
        }
        setDeviceName();
        mPopUpManager.showPopUps(TicwearWatchMainActivity.this, mUIHandler);
        // Each resume asks the watch for its battery level. The reply comes back through
        // onMessageReceived on the same path.
        requestSyncBattery();
        mStatusView.updateBatteryOptimizeVisibility();
        HealthDataSync.requestFullPullFromWear(this);
    }

    /**
     * This picks the first ad, checks it against the stored "shown" record, and either drops it or
     * queues it. An ad shown less than 86,400,000 ms (24 h) ago is removed from the list, the list
     * is saved, and mCurrentPopAd is cleared, so the next ad is only tried on a later call. An
     * empty list returns without changing mCurrentPopAd.
     */
    private void loadPopAdImageFromNetwork() {
        if (mPopList == null) {
            LogUtils.log(TAG, "mPopList is null, perhaps none popup add or network delay");
            mCurrentPopAd = null;
            return;
        }
        if (mPopList.isEmpty()) {
            return;
        }
        LogUtils.log(TAG, "mPopList: " + mPopList.toString());
        mCurrentPopAd = mPopList.get(0);
        String shownedPopListJson = CompanionSetting.getShownedPopList();
        List<AdStatus> shownedPopList = JsonParser.parseArray(shownedPopListJson, AdStatus.class);
        AdStatus preMatch = null;
        if (shownedPopList != null && shownedPopList.size() > 0) {
            for (AdStatus tmp : shownedPopList) {
                // Ads are matched by the hashcode saved when they were shown. For example, an ad
                // shown at time T and checked at T+23h is skipped. At T+25h it is taken out of the
                // record and offered again, and showBackendAds records it anew.
                if (tmp.hashcode == mCurrentPopAd.hashCode()) {
                    boolean needIgnore = System.currentTimeMillis() - tmp.time < 24 * 3600 * 1000;
                    if (needIgnore) {
                        LogUtils.log(TAG, "mCurrentPopAd is showned, ignore");
                        mPopList.remove(mCurrentPopAd);
                        saveOperationPopList();
                        mCurrentPopAd = null;
                        return;
                    }
                    LogUtils.log(TAG, "mCurrentPopAd needs to be showned again");
                    preMatch = tmp;
                    break;
                }
            }
            // Images for every remaining ad are cached only inside this branch, that is, when a
            // shown record exists.
            AdImageLoader.cacheImages(mPopList);
            if (preMatch != null) {
                shownedPopList.remove(preMatch);
                String json = JsonParser.toJson(shownedPopList);
                CompanionSetting.setShownedPopList(json);
            }
        }
        if (mCurrentPopAd != null) {
            // An ad whose image is already cached becomes an AD pop-up task. Otherwise caching
            // starts and the ad is not offered on this pass.
            if (AdImageLoader.isCached(mCurrentPopAd)) {
                mPopUpManager.offerTask(PopUpMananger.PopUpTask.AD);
            } else {
                AdImageLoader.cacheImage(mCurrentPopAd);
            }
        }
    }

    /**
     * This runs for MSG_SHOW_BACKENDS_AD. It opens the ad screen with type 3 and the ad's JSON,
     * fades in, and logs a banner event with the ad and image-source ids. The ad is then removed
     * from the saved list. An AdStatus with the current time is appended so the next 24 hours skip
     * it. If there is no current ad it does nothing.
     */
    private void showBackendAds() {
        if (mCurrentPopAd == null) {
            return;
        }
        Intent intent = new Intent(this, PushAdActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("response", JsonParser.toJson(mCurrentPopAd));
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Properties event = new Properties();
        event.put("pop_view_event", mCurrentPopAd.id);
        event.put("image_source_id", mCurrentPopAd.imageSourceId);
        CompanionTracker.getInstance().getBuilderFactory(
                "companion").simple().key("banner_pop_event").extras(event).track();
        //remove current pop from list and save it to sp again.
        mPopList.remove(mCurrentPopAd);
        saveOperationPopList();
        //record the shown pop in CompanionSetting
        String shownedList = CompanionSetting.getShownedPopList();
        List<AdStatus> shownMap = JsonParser.parseArray(shownedList, AdStatus.class);
        if (null == shownMap) {
            shownMap = new ArrayList<>();
        }
        shownMap.add(new AdStatus(mCurrentPopAd.hashCode(), System.currentTimeMillis()));
        String json = JsonParser.toJson(shownMap);
        CompanionSetting.setShownedPopList(json);
    }

    /**
     * An empty list is stored as "", so the next loadPopAdList sees an empty store and fetches a
     * fresh list.
     */
    private void saveOperationPopList() {
        if (mPopList.isEmpty()) {
            PopAdStore.getInstance().savePopList("");
        } else {
            String json = JsonParser.toJson(mPopList);
            PopAdStore.getInstance().savePopList(json);
        }
    }

    @Override
    public void onStop() {
        // Both dialogs are nulled after dismissal, so showNServiceUnavailableDialog builds a new
        // one after the activity comes back.
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }
        if (mPushTextDialog != null && mPushTextDialog.isShowing()) {
            mPushTextDialog.dismiss();
            mPushTextDialog = null;
        }
        // Pop-ups are disabled while stopped, and any broadcast or connection check in the
        // meantime shows nothing. onStart turns them back on.
        if (mPopUpManager != null) {
            mPopUpManager.dismissDialogs();
            mPopUpManager.setPopUpsEnabled(false);
        }
        super.onStop();
        OldTracker.getInstance().trackPageEvent(
                this.getClass().getName(), "page_stop");
    }

    @Override
    public void onDestroy() {
        LogUtils.log(TAG, "onDestroy: " + this);
        // unInitModel runs first. It drops queued handler messages and nulls mUIHandler before the
        // client disconnects, which lets setInitStatus's result notice the null handler and do
        // nothing.
        mRegistrationHub.unsubscribe();
        unInitModel();
        AccountPrefs.getInstance(this).removePreferenceListener(this);
        if (mPreference != null) {
            mPreference.unregisterOnSharedPreferenceChangeListener(this);
        }
        LifecycleHelper.reset();
        DataEventDispatcher.removeReceiver(this);
        OldTracker.getInstance().trackPageEvent(
                this.getClass().getName(), "page_destroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        if (mPopSyncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPopSyncReceiver);
            mPopSyncReceiver = null;
        }
        if (mFindWatchHelper != null) {
            mFindWatchHelper.release();
        }
        super.onDestroy();
        if (mCompositeSubscription != null) {
            mCompositeSubscription.unsubscribe();
        }
        if (mHealthView != null) {
            mHealthView.unregisterListener();
        }
        if (mDeviceAlertDialog != null && mDeviceAlertDialog.isShowing()) {
            mDeviceAlertDialog.dismiss();
        }
    }

    /**
     * Pending handler work is cancelled. The peer and message listeners added in onConnected are
     * removed before the client is disconnected.
     */
    private void unInitModel() {
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }

        if (mApiClient != null) {
            WearableApi.CHANNEL_API.removePeerListener(mApiClient, this);
            WearableApi.MESSAGE_API.removeListener(mApiClient, this);
            mApiClient.disconnect();
        }
    }

    // developer mode
    final int DEVELOP_CNT = 4;

    int clickCount = 0;

    /**
     * The positive button turns developer mode on and the negative button turns it off.
     */
    private void showDevConfirmDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.develop_message)
                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CompanionSetting.setDevelopMode(TicwearWatchMainActivity
                                .this, true);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CompanionSetting.setDevelopMode(TicwearWatchMainActivity
                        .this, false);
            }
        }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pair_new_device) {
            Intent btIntent = new Intent(this, ScanQrActivity.class);
            btIntent.putExtra("logout", false);
            startActivity(btIntent);
            OldTracker.getInstance().trackClick("pair_device");
            return true;
        } else if (item.getItemId() == R.id.disconnect_device) {
            DataLayerListenerService.sDisconnectByUser.set(true);
            WearableApi.DATA_API.disconnect(mApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status != null && status.isSuccess()) {
                        NotificationBroadcasts.sendConnectStatus(2, null);
                        setTvBtDisClickable(false);
                    }
                }
            });
            OldTracker.getInstance().trackClick("disable_connection");
            return true;
        } else if (item.getItemId() == R.id.find_watch) {
            mFindWatchHelper.showFindWatchWithHandler(mUIHandler, MSG_DISMISS_FIND_DIALOG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The head image opens the profile page for logged-in users. For everyone else it closes
        // the activity.
        if (v.getId() == R.id.back_img) {
            if (AppChecker.isLoggedIn(this)) {
                InputValidator.startFragment(this, PersonnelCenterFragment.class, R.color.profilePrimaryLight, null);
                OldTracker.getInstance().trackClick("profile_entry");
            } else {
                finish();
            }
        } else if (v.getId() == R.id.more) {
            mPopupMenu.show();
        } else if (v.getId() == R.id.version_tv) {
            clickCount++;
            if (clickCount >= DEVELOP_CNT) {
                showDevConfirmDialog();
            }
        } else if (v.getId() == R.id.btn_authorized) {
            // Notification-listener settings open with a callback. Once access is enabled, the
            // callback brings this activity back to the front, resumes pop-ups and shows them 3 s
            // later.
            mNotificationUtil.openNotificationSettings(this, new NotificationListenerHelper
                    .ListenerChangeCallback() {
                @Override
                public void onNotificationChanged(boolean enabled) {
                    if (enabled) {
                        moveToFront();
                        mPopUpManager.setPopUpsPaused(false);
                        if (mUIHandler == null) {
                            return;
                        }
                        mUIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPopUpManager.showPopUps(TicwearWatchMainActivity
                                        .this, mUIHandler);
                            }
                        }, 3000);
                    }
                }
            });
            // Without waiting for the callback, the authorization guide is hidden and the main
            // layout restored. Pop-ups are unpaused and scheduled 3000 ms out as well.
            mAuthorizeView.setVisibility(View.GONE);
            mPopUpManager.setPopUpsPaused(false);
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPopUpManager.showPopUps(TicwearWatchMainActivity
                            .this, mUIHandler);
                }
            }, 3000);
            mMainViews.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.device_name) {
            // The first tap starts a 4000 ms window that resets the counter when it ends. For
            // example, six taps between 0 and 2.5 s open DebugActivity on the sixth. If only five
            // taps land before 4 s, the count restarts from zero.
            if (mDebugClickNum == 0) {
                mUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDebugClickNum = 0;
                    }
                }, DEBUG_CLICK_TIME_INTERVAL);
            }
            mDebugClickNum++;
            if (mDebugClickNum == DEBUG_CLICK_SUM) {
                Intent intent = new Intent(this, DebugActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The handler holds the activity only weakly, so queued or delayed messages do not keep a
     * destroyed activity alive. Messages that arrive after it is collected are dropped.
     */
    static class UIHandler extends Handler {
        private WeakReference<TicwearWatchMainActivity> mReference;

        public UIHandler(TicwearWatchMainActivity activity) {
            mReference = new WeakReference<TicwearWatchMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TicwearWatchMainActivity activity = mReference.get();
            if (activity == null) {
                return;
            }
            LogUtils.log(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                // Each connection case first updates STATUS and the menu items, then redraws the
                // header. The header must come second because updateConnectionStatus reads STATUS.
                case MSG_BT_CONNECTED:
                    activity.handleBtConnected();
                    activity.updateConnectionStatus();
                    break;
                case MSG_CLOUD_CONNECTED:
                    activity.handleCloudConnected();
                    activity.updateConnectionStatus();
                    break;
                case MSG_DISCONNECTED:
                    activity.handleDisConnected();
                    activity.updateConnectionStatus();
                    break;
                case MSG_DISMISS_FIND_DIALOG:
                    if (activity.mFindWatchHelper != null) {
                        activity.mFindWatchHelper.dismiss();
                    }
                    break;
                case MSG_SHOW_BACKENDS_AD:
                    activity.showBackendAds();
                    break;
                // This code only redraws the header from the current STATUS.
                case MSG_UPDATE_HEADER:
                    activity.updateConnectionStatus();
                default:
                    break;
            }
        }
    }

    /**
     * The known node's id is persisted before the header is redrawn for the current STATUS.
     */
    private void updateConnectionStatus() {
        if (mConnectedNode != null) {
            ConnectedNodeStore.getInstance().saveNodeId(mConnectedNode.getId());
        }
        mStatusView.updateStatus(STATUS);
    }

    /**
     * A Bluetooth link refreshes the battery, enables the device items, records the status and
     * runs the notification-service check.
     */
    private void handleBtConnected() {
        requestSyncBattery();
        setTvBtDisClickable(true);
        STATUS = MSG_BT_CONNECTED;
        checkNServiceStatus();
    }

    /**
     * A cloud link records the status and runs the check, but it leaves the device menu items as
     * they were.
     */
    private void handleCloudConnected() {
        STATUS = MSG_CLOUD_CONNECTED;
        checkNServiceStatus();
    }

    private void handleDisConnected() {
        setTvBtDisClickable(false);
        STATUS = MSG_DISCONNECTED;
    }

    /**
     * The check is skipped while the application reports that it is still triggering the service.
     * Otherwise the dialog method decides, and it returns early when NService is already bound.
     */
    private void checkNServiceStatus() {
        boolean isTrigger = CompanionApplication.isTriggeringNService();
        boolean isBind = NService.sBinded;
        LogUtils.log(TAG, "checkNServiceStatus isTrigger = " + isTrigger
                + ", isBind = " + isBind);
        if (isTrigger) {
            return;
        }
        showNServiceUnavailableDialog();
    }

    /**
     * The flag is saved so initMorePopupView can apply it to a menu built later. Each of the three
     * items is updated only if it already exists.
     */
    private void setTvBtDisClickable(boolean isClickable) {
        mDisConnectMenuItemEnable = isClickable;
        if (mDisConnectMenuItem != null) {
            mDisConnectMenuItem.setEnabled(mDisConnectMenuItemEnable);
        }
        if (mFindWatchMenuItem != null) {
            mFindWatchMenuItem.setEnabled(mDisConnectMenuItemEnable);
        }
        if (mSyncAppMenuItem != null) {
            mSyncAppMenuItem.setEnabled(mDisConnectMenuItemEnable);
        }
    }

    /**
     * The connected node's display name takes priority over the stored device name. If both are
     * empty, the "waiting for device" text is shown.
     */
    private void setDeviceName() {
        String deviceName = CompanionSetting.getDeviceName();
        if (mConnectedNode != null) {
            deviceName = mConnectedNode.getDisplayName();
        }
        if (!TextUtils.isEmpty(deviceName)) {
            mDeviceNameTv.setText(deviceName);
        } else {
            mDeviceNameTv.setText(getResources().getString(R.string.device_wait));
        }
    }

    /**
     * NEW_TASK with CLEAR_TOP brings this activity back to the front from the settings callback
     * and clears any activities above it.
     */
    private void moveToFront() {
        Intent intent = new Intent();
        intent.setClass(this, TicwearWatchMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The checks run in this order: nothing happens if the service is bound or pop-ups are
     * disabled. If listener access is off, the authorization guide is shown instead and pop-ups
     * are paused. The dialog is built once and reused until onStop clears it. Showing it pauses
     * the other pop-ups, and either button unpauses them.
     */
    private void showNServiceUnavailableDialog() {
        if (NService.sBinded) {
            return;
        }
        if (!mPopUpManager.isPopUpsEnabled()) {
            return;
        }
        if (!mNotificationUtil.isNotificationListenerEnabled()) {
            showNotificationSettings();
            mPopUpManager.setPopUpsPaused(true);
            return;
        }
        if (mNotificationDialog == null) {
            mNotificationDialog = new ConfirmDialog(this);
            Spanned ntitle = Html.fromHtml(getString(R.string
                    .noti_service_error_title));
            Spanned nmessage = Html.fromHtml(getString(R.string.noti_service_unavailable_msg));
            mNotificationDialog.setTitleAndMessage(ntitle, nmessage);
            mNotificationDialog.setButtonTexts(getResources().getString(R.string.dialog_optimise_cancel),
                    getResources().getString(R.string.noti_service_setting));
            mNotificationDialog.setCanceledOnTouchOutside(false);
            mNotificationDialog.setCancelable(true);
            mNotificationDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    mNotificationDialog.dismiss();
                    showNotificationHelpPage();
                    mPopUpManager.setPopUpsPaused(false);
                }

                @Override
                public void onCancel() {
                    mNotificationDialog.dismiss();
                    mPopUpManager.setPopUpsPaused(false);
                }
            });
        }
        if (!mNotificationDialog.isShowing()) {
            mNotificationDialog.show();
            mPopUpManager.setPopUpsPaused(true);
        }
    }

    /**
     * The help page opens in the in-app browser with back navigation enabled and the help-center
     * title.
     */
    private void showNotificationHelpPage() {
        Intent intent = new Intent(this, BrowserActivity.class);
        String url = "https://help.example/page/v4/help-" +
                "protection-android.html?system=android";
        intent.putExtra("url", url);
        intent.putExtra("can_goback", true);
        intent.putExtra("key_title", getString(R.string.title_help_center));
        startActivity(intent);
    }


    /**
     * On the first call the ViewStub is inflated and its button wired to onClick. The stub leaves
     * the view hierarchy once inflated, so the view is kept in mAuthorizeView and simply made
     * visible on later calls.
     */
    private void showNotificationSettings() {
        if (mMainViews != null && mMainViews.getVisibility() == View.VISIBLE) {
            mMainViews.setVisibility(View.GONE);
        }
        if (mAuthorizeView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.layout_guide_authorized);
            if (stub != null) {
                mAuthorizeView = stub.inflate();
                mAuthorizeView.findViewById(R.id.btn_authorized).setOnClickListener(this);
            }
        } else {
            mAuthorizeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("key_head_url".equals(key)) {
            mAccountInfo = AccountManager.getInstance().getAccountInfo();
            updateAvatar();
        } else if ("key_device_id".equals(key)) {
            updateConnectionStatus();
        } else if ("bluetooth_device_name".equals(key)) {
            setDeviceName();
        } else if ("wear_version_number".equals(key)) {
            updateConnectionStatus();
        } else if ("develop_mode".equals(key)) {
        } else if ("wear_has_nfc_feature".equals(key)) {

        }
    }

    /**
     * The flag is raised before the async connected-nodes query. The result is handled under mLock
     * and dropped if a peer callback cleared the flag first. On success, the first node is kept
     * and its id saved, and it becomes a Bluetooth or a cloud connection depending on isNearby. An
     * empty node list means disconnected. A failed query or a null handler is only logged.
     */
    private void setInitStatus() {
        LogUtils.log(TAG, "setInitStatus");
        mBegingGettingNodes = true;
        WearableApi.CHANNEL_API.getConnectedNodes(mApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodeResult) {
                synchronized (mLock) {
                    if (!mBegingGettingNodes) {
                        return;
                    }
                    if ((nodeResult != null) && nodeResult.getStatus().isSuccess()
                            && (mUIHandler != null)) {
                        if (!nodeResult.getNodes().isEmpty()) {
                            LogUtils.logFormat(
                                    TAG,
                                    "GetConnectedNodeResult connected, status = %s",
                                    STATUS);
                            mConnectedNode = nodeResult.getNodes().get(0);
                            ConnectedNodeStore.getInstance().saveNodeId(mConnectedNode.getId());
                            if (mConnectedNode.isNearby()) {
                                mUIHandler.sendEmptyMessage(MSG_BT_CONNECTED);
                            } else {
                                mUIHandler.sendEmptyMessage(MSG_CLOUD_CONNECTED);
                            }
                        } else {
                            LogUtils.logFormat(
                                    TAG,
                                    "GetConnectedNodeResult disconnected, status = %s",
                                    STATUS);
                            mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
                        }
                    } else {
                        LogUtils.log(TAG, "GetConnectedNodeResult is not success or handler is null.");
                    }
                }
            }
        });
    }

    /**
     * The request carries an empty payload. The watch answers on the same path, and
     * onMessageReceived turns the answer into a battery level.
     */
    private void requestSyncBattery() {
        TransmitionClient.getInstance().sendMessage("/companion/sync_wear_battery",
                new byte[0]);
    }

    /**
     * The listeners are added only once the client is connected, and unInitModel removes them. The
     * initial state query follows, so a peer event can already pre-empt its result.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.log(TAG, "onConnected: " + this);
        WearableApi.CHANNEL_API.addPeerListener(mApiClient, this);
        WearableApi.MESSAGE_API.addListener(mApiClient, this);
        setDeviceName();
        setInitStatus();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Clearing the flag under the lock makes any pending setInitStatus result stale. The peer then
     * sets the node directly: a nearby peer counts as Bluetooth, any other as cloud.
     */
    @Override
    public void onPeerConnected(Node2 peer) {
        LogUtils.log(TAG, "onPeerConnected " + Thread.currentThread().getName());
        LogUtils.logFormat(TAG, "connected node: %s ",
                new JsonFormatter().format(peer));
        synchronized (mLock) {
            mBegingGettingNodes = false;
        }
        mConnectedNode = peer;
        if (peer.isNearby()) {
            mUIHandler.sendEmptyMessage(MSG_BT_CONNECTED);
        } else {
            mUIHandler.sendEmptyMessage(MSG_CLOUD_CONNECTED);
        }
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
        LogUtils.log(TAG, "onPeerDisconnected");
        synchronized (mLock) {
            mBegingGettingNodes = false;
        }
        // A disconnect also invalidates any pending query result before it posts the disconnected
        // state.
        mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed client connection is shown in the header as disconnected.
        mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        // The payload bytes are decoded with the platform default charset.
        final String data = new String(event.getData());
        if ("/companion/sync_wear_battery".equals(path)) {
            LogUtils.log(TAG, "onMessageReceived: " + path + ", data: " + data);
            // The listener may run off the main thread, so the view update is posted to the
            // handler. The text is parsed as a decimal integer, for example "87" becomes 87.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStatusView.setBatteryLevel(Integer.parseInt(data));
                }
            });
        }
    }

    /**
     * These are the popup-menu actions. pair_new_device opens the factory-reset confirmation, not
     * the pairing screen. Feedback passes the account's wwid and the "Ticwatch-AW" type. The
     * method always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item != null) {
            int id = item.getItemId();
            if (id == R.id.pair_new_device) {
                if (mDeviceAlertDialog != null && (!mDeviceAlertDialog.isShowing())) {
                    mDeviceAlertDialog.show();
                }
            } else if (id == R.id.disconnect_device) {
                disconnectDevice();
            } else if (id == R.id.delete_device) {
                deleteWatch();
            } else if (id == R.id.find_watch) {
                mFindWatchHelper.showFindWatchWithHandler(mUIHandler, MSG_DISMISS_FIND_DIALOG);
            } else if (id == R.id.sync_app) {
                syncApps();
            } else if (id == R.id.bonus) {
                TicwearMainUIHelper.showBonusInfo(this);
            } else if (id == R.id.webchat) {
                TicwearMainUIHelper.copyToWebChat(this);
            } else if (id == R.id.weibo) {
                TicwearMainUIHelper.copyToWeibo(this);
            } else if (id == R.id.feedback) {
                Intent intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra("wwid", AccountManager.getInstance().getAccountInfo().wwid);
                intent.putExtra("type", "Ticwatch-AW");
                startActivity(intent);
            }
        }
        return false;
    }

    /**
     * The sync item is disabled for 10000 ms after a request, so repeated taps cannot flood the
     * watch. The delayed runnable re-enables it.
     */
    private void syncApps() {
        AppListSyncReceiver.getInstance().requestAppList();
        mSyncAppMenuItem.setEnabled(false);
        Toast.makeText(this, R.string.sync_app_ing, Toast.LENGTH_SHORT).show();
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSyncAppMenuItem.setEnabled(true);
            }
        }, 10000L);

        OldTracker.getInstance().trackClick("sync_app");
    }

    /**
     * This matches the options-menu disconnect. The user flag is raised, and on a successful
     * result connect status 2 is broadcast and the device items are disabled.
     */
    private void disconnectDevice() {
        DataLayerListenerService.sDisconnectByUser.set(true);
        WearableApi.DATA_API.disconnect(mApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status != null && status.isSuccess()) {
                    NotificationBroadcasts.sendConnectStatus(2, null);
                    setTvBtDisClickable(false);
                }
            }
        });
        OldTracker.getInstance().trackClick("disable_connection");
    }

    /**
     * The wording and actions depend on whether a device is connected. Only a connected watch is
     * sent the factory_reset message. In both cases, submit removes the device locally, unbinds it
     * when not logged in, dismisses and finishes the activity.
     */
    public void deleteWatch() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setButtonTexts(getResources().getString(R.string.cancel),
                getResources().getString(R.string.confirm));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        if (TicwearMainUIHelper.isDeviceConnnected()) {
            dialog.setMessage(getString(R.string.delete_device_connect_msg));
            dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    TransmitionClient.getInstance().sendMessage("/companion/factory_reset"
                            , new byte[0]);
                    TicwearMainUIHelper.deleteDevice(TicwearWatchMainActivity.this);
                    if (!AppChecker.isLoggedIn(TicwearWatchMainActivity.this)) {
                        DeviceBinder.unbindDevice(TicwearWatchMainActivity.this);
                    }
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setMessage(getString(R.string.delete_device_disconnect_msg));
            dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    TicwearMainUIHelper.deleteDevice(TicwearWatchMainActivity.this);
                    if (!AppChecker.isLoggedIn(TicwearWatchMainActivity.this)) {
                        DeviceBinder.unbindDevice(TicwearWatchMainActivity.this);
                    }
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        return false;
    }

    @Override
    public void handleDataEvent(DataEvent event) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
