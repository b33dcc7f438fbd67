/*
 * Drives the companion app's watch home page: it connects a wearable API client, keeps the one
 * connected watch in mConnectedNode, and shows it in the device view above a content list built by
 * TicwearMainUIHelper. Peer callbacks, connected-node query results and battery messages update
 * mConnectedNode and then send MSG_DEVICE_STATUS_CHANGED to UIHandler, which redraws the device
 * card and checks whether the notification service is bound. Pop-up ads move from PopAdStore, or
 * from a network request when the store is empty, into mPopList. They are filtered against a shown
 * list that suppresses an ad for one day, and shown when MSG_SHOW_BACKENDS_AD arrives at the
 * handler. Registrations made in init, onViewCreated and onStart are undone in onStop and
 * onDestroy.
 */
package com.torsazo.companion;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.WearableContentView;
import com.torsazo.companion.view.WearableDeviceView;
import com.torsazo.companion.wear.WearPairingPool;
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

import speech.sdk.AppChecker;
import speech.sdk.AppContext;
import speech.sdk.BaseFragment;
import speech.sdk.CardData;
import speech.sdk.CardItem;
import speech.sdk.AccountPrefs;
import speech.sdk.ReceiverManager;
import speech.sdk.CompanionTracker;
import speech.sdk.OldTracker;
import speech.sdk.PushClickTracker;
import speech.sdk.AdStatus;
import speech.sdk.AdRequestFactory;
import speech.sdk.AdImageLoader;
import speech.sdk.PopAd;
import speech.sdk.PopAdStore;
import speech.sdk.PermissionChecker;
import speech.sdk.ConfirmDialog;
import speech.sdk.JsonParser;
import speech.sdk.Logger;
import speech.sdk.Logger2;
import speech.sdk.LifecycleHelper;
import speech.sdk.DeviceCardItem;
import speech.sdk.FindWatchController;
import speech.sdk.ModuleInitializer;
import speech.sdk.ConnectedNodeStore;
import speech.sdk.NotificationBroadcasts;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.DataEvent;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.WearableApi;
import speech.sdk.WatchNode;

/**
 * One instance acts as the preference, click, API connection, data event, message and peer
 * listener, so all watch and settings events end up in this class and share its fields.
 */
public class TicwearCardFragment extends BaseFragment implements SharedPreferences
        .OnSharedPreferenceChangeListener, View.OnClickListener, TorsazoApiClient
        .ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener, DataEventTargetReceiver,
        MessageApi.MessageListener, NodeApi.PeerListener {
    /**
     * Checked in onCreate; when missing, checkMustPermissions sends the user to PermissionActivity
     * with a rationale.
     */
    private static final String[] MUST_PERMISSIONS = new String[]{Manifest.permission
            .READ_PHONE_STATE};


    private static final String TAG = "TicwearCardFragment";

    /**
     * Debug gesture: DEBUG_CLICK_SUM taps on the control center within DEBUG_CLICK_TIME_INTERVAL
     * ms of the first tap open DebugActivity.
     */
    private static final int DEBUG_CLICK_TIME_INTERVAL = 4000;
    private static final int DEBUG_CLICK_SUM = 6;
    /**
     * Public, unlike the other message codes, so code outside this class can send them to the
     * handler; UIHandler maps them to showBackendAds and showVideoGuideView.
     */
    public static final int MSG_SHOW_BACKENDS_AD = 1026;
    private static final int MSG_DISMISS_FIND_DIALOG = 1027;
    public static final int MSG_SHOW_BACKENDS_VIDEO_AD = 1028;
    /**
     * Sent after mConnectedNode changes; UIHandler runs updateDeviceStatus for it on the main
     * thread.
     */
    private static final int MSG_DEVICE_STATUS_CHANGED = 3;

    private static final int TICPAY_CARD_ENTRY_POSITION = 5;
    private FindWatchController mFindWatchHelper;

    private SharedPreferences mPreference;

    private TorsazoApiClient mApiClient;

    private UIHandler mUIHandler;

    /**
     * Zero-length array used only as a monitor, guarding mBegingGettingNodes between the
     * connected-nodes result callback and the peer callbacks.
     */
    private final byte[] mLock = new byte[0];
    /**
     * True while the query started by setInitStatus is pending; peer events clear it so a late
     * query result cannot overwrite the newer state they have already written.
     */
    private volatile boolean mBegingGettingNodes = false;

    private WearableDeviceView mDeviceView;
    private WearableContentView mContentView;
    private NotificationListenerHelper mNotificationUtil;
    private NotificationEnableDialog mAuthorizeDialog;
    private ConfirmDialog mNotificationDialog;
    private PushAdDialogFragment mPushAdDialog;
    private ConfirmDialog mPushTextDialog;
    /**
     * Set from setUserVisibleHint; onResume and showBackendAds show pop-ups only while it is true.
     */
    private boolean isFront;

    private static final int STATUS_BT_CONNECTED = 1;
    private static final int STATUS_CLOUD_CONNECTED = 2;
    /**
     * mNotificationReceiver shows the service dialog only when this equals STATUS_BT_CONNECTED or
     * STATUS_CLOUD_CONNECTED.
     */
    private static int STATUS = 0;
    private List<CardData> mRecycleList = new ArrayList<>();
    /**
     * Registered on the local broadcast manager in init and unregistered in onDestroy, so it lives
     * as long as the fragment.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.torsazo.companion.ACTION_TRIGGER_NSERVICE".equals(intent.getAction
                    ())) {
                Logger2.debug(TAG, "onReceive STATUS = " + STATUS + ", isBind = " +
                        NService
                                .sBinded);
                if (STATUS == STATUS_BT_CONNECTED || STATUS
                        == STATUS_CLOUD_CONNECTED) {
                    showNServiceUnavailableDialog();
                }
            }
        }
    };

    private PopUpMananger mPopUpManager;
    private List<PopAd> mPopList;
    private PopAd mCurrentPopAd;
    private BroadcastReceiver mPopSyncReceiver;

    private int mDebugClickNum = 0;
    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("companion");
    }

    /**
     * Built eagerly so it is never null; initLocalDeviceInfo seeds it, and the peer, query and
     * battery callbacks overwrite its fields in place.
     */
    private WatchNode mConnectedNode = new WatchNode();

    public TicwearCardFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs before init, but init does not wait for the permission request to finish.
        if (!PermissionChecker.hasPermissions(getActivity(), MUST_PERMISSIONS)) {
            checkMustPermissions();
        }

        init();
    }

    private void checkMustPermissions() {
        // Below Android M, permissions are granted at install time, so there is nothing to request
        // at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!PermissionChecker.hasPermissions(getActivity
                (), MUST_PERMISSIONS)) {
            String titleMsg;
            // Debug builds show a separate rationale text; the same string is passed as both title
            // and message.
            if (Logger.isDebug()) {
                titleMsg = getString(R.string
                        .main_permission_denied_rationale_debug);
            } else {
                titleMsg = getString(R.string.main_permission_denied_rationale);
            }

            PermissionActivity.startPermission(getActivity(),
                    MUST_PERMISSIONS, titleMsg,
                    titleMsg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the API client without connecting; onStart connects it, and onConnected then adds the
     * peer and message listeners.
     */
    private void init() {
        mApiClient = new TorsazoApiClient.Builder(AppContext.getContext()).addApi
                (WearableApi.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mNotificationUtil = new NotificationListenerHelper(AppContext
                .getContext());
        mPreference = getActivity().getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        // Removed again at the end of onDestroy; until then onSharedPreferenceChanged can rebuild
        // the content list.
        mPreference.registerOnSharedPreferenceChangeListener(this);
        mPopUpManager = PopUpMananger.getInstance();
        LifecycleHelper.reset();
        // The receiver manager registers only while app setup is incomplete.
        if (!AppChecker.isSetupDone(getActivity())) {
            ReceiverManager.getInstance().register(AppContext
                    .getContext());
        }
        DataEventDispatcher.registerReceiver(this);
        ModuleInitializer.init();
        OldTracker.getInstance().trackPageEvent(getClass().getName(),
                "page_create");

        IntentFilter filterUI = new IntentFilter("com.torsazo.companion.ACTION_TRIGGER_NSERVICE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver
                (mNotificationReceiver, filterUI);

        if (NotificationDataSetting.needUpdateBlackListFromServer(AppContext
                .getContext())) {
            NotificationDataSetting.updateBlackListFromServer
                    (AppContext.getContext(), AppInitializer
                            .getInstance(AppContext
                                    .getContext()).appRequestQueue);
        }

        // Pop-ups are enabled at creation. On the first open the VIDEO and MIUI tasks are queued
        // once, and the flag is stored straight after so later creations skip them.
        mPopUpManager.setPopUpsEnabled(true);
        if (!CompanionSetting.getFirstOpen()) {
            mPopUpManager.offerTask(PopUpMananger.PopUpTask.VIDEO);
            mPopUpManager.offerTask(PopUpMananger.PopUpTask.MIUI);
            CompanionSetting.setFirstOpen(true);
        }

        mFindWatchHelper = new FindWatchController(getActivity());

        initLocalDeviceInfo();
    }

    /**
     * Fills the card from persisted settings, marked Disconnected, so the last known watch is
     * shown before the API reports; nodeId and deviceId both take the stored wear device id.
     */
    private void initLocalDeviceInfo() {
        mConnectedNode.nodeName = CompanionSetting.getDeviceName();
        mConnectedNode.deviceId = CompanionSetting.getWearDeviceId(getActivity());
        mConnectedNode.nodeId = CompanionSetting.getWearDeviceId(getActivity());
        mConnectedNode.connectionState = WearPairingPool.ConnectionState.Disconnected;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ticwear_card_fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = (WearableContentView) view.findViewById(R.id.content_view);
        mDeviceView = (WearableDeviceView) view.findViewById(R.id.device_view);
        // Created here rather than in init; onStart, which connects the client whose callbacks use
        // this handler, runs after onViewCreated.
        mUIHandler = new UIHandler(this);

        Intent inent = getActivity().getIntent();
        // When the activity was started with the check-update action, an OTA check runs with this
        // handler and the push click is tracked.
        if (TextUtils.equals(inent.getAction(), "com.torsazo.companion.action.CHECK_UPDATE")) {
            OtaUpdateManager.getInstance().checkUpdate(mUIHandler, true);
            PushClickTracker.handlePushIntent(inent);
        }

        mContentView.setMoreClickListener(v -> {
            trackClick("more");
            Intent intent = new Intent(getActivity(), TicwearContentActivity.class);
            startActivity(intent);
        });

        // Long-pressing the control center opens advanced settings; a short tap goes to onClick,
        // which counts the debug taps.
        mContentView.getControlCenterTv().setOnLongClickListener(v -> {
            Intent intent = new Intent(getActivity(), AdvanceSettingActivity.class);
            startActivity(intent);
            OldTracker.getInstance().trackClick("advance_setting_entry");
            return true;
        });

        mContentView.getControlCenterTv().setOnClickListener(this);

        initData();
    }

    private void initData() {
        initPopAdList();
        refreshDataList();
    }

    /**
     * Example: version "2.3.1" gives "v2.3.1", and an empty version gives "".
     */
    public String getAppVersionName() {
        String version = AppChecker.getVersionName();
        return version.isEmpty() ? "" : ("v" + version);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start; disconnect happens only in unInitModel during onDestroy.
        if (mApiClient != null) {
            mApiClient.connect();
        }
        if (mPopUpManager != null) {
            mPopUpManager.setPopUpsEnabled(true);
        }
        OldTracker.getInstance().trackPageEvent(getClass().getName(),
                "page_start");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFront = isVisibleToUser;
        if (isVisibleToUser) {
            Logger.debug(TAG, "setUserVisibleHint: " + isVisibleToUser);
            requestSyncBattery();
            loadPopAdImageFromNetwork();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pop-ups are shown only while the page is visible, using mUIHandler so the manager can
        // send back the show messages.
        if (mPopUpManager != null && isFront) {
            mPopUpManager.showPopUps(getActivity(), mUIHandler);
        }

        requestSyncBattery();
        updateDeviceStatus();
    }

    /**
     * With no stored list, requests ads and waits for the local action_pop_ready broadcast; any
     * earlier receiver is unregistered first so only one listens. A stored list is parsed at once.
     */
    private void initPopAdList() {
        String popAds = PopAdStore.getInstance().getPopList();
        if (TextUtils.isEmpty(popAds)) {
            CompanionApplication.getInstance().appRequestQueue.add(AdRequestFactory.createRequest
                    (AppContext.getContext(), 2));
            IntentFilter filter = new IntentFilter("action_pop_ready");
            if (mPopSyncReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPopSyncReceiver);
            }
            mPopSyncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("action_pop_ready".equals(intent
                            .getAction())) {
                        mPopList = parsePopList(PopAdStore.getInstance()
                                .getPopList());
                        Logger.debug(TAG, "fetch pop list success");
                        loadPopAdImageFromNetwork();
                    }
                }
            };

            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mPopSyncReceiver, filter);
        } else {
            mPopList = parsePopList(popAds);
        }
    }

    /**
     * Sorts by PopAd's natural ordering, so index 0 is the ad loadPopAdImageFromNetwork takes
     * first; a null parse result is returned unchanged.
     */
    private List<PopAd> parsePopList(String result) {
        List<PopAd> popList = JSON.parseArray(result, PopAd.class);
        if (popList != null && popList.size() > 0) {
            Collections.sort(popList);
        }

        return popList;
    }

    /**
     * Takes the first pending ad, drops it when it was shown within the last day, otherwise caches
     * images and queues the AD pop-up once the image is cached.
     */
    private void loadPopAdImageFromNetwork() {
        if (mPopList != null) {
            if (!mPopList.isEmpty()) {
                Logger.debug(TAG, "mPopList: " + mPopList.toString());
                mCurrentPopAd = mPopList.get(0);

                AdStatus needReshowAd = null;
                List<AdStatus> shownList = JsonParser.parseArray(CompanionSetting.getShownedPopList(), AdStatus
                        .class);
                if (shownList != null && shownList.size() > 0) {
                    //遍历已经显示的List，判断是否在一天内，在则忽略，不在则显示，并删除
                    for (AdStatus status : shownList) {
                        // Shown records are matched by the ad's hashCode, which the record stored
                        // when showBackendAds displayed the ad.
                        if (status.hashcode == mCurrentPopAd.hashCode()) {
                            // Example: shown 10 hours ago is under INTERVAL_DAY (86,400,000 ms),
                            // so the ad is dropped and the list saved; shown 30 hours ago, its
                            // record is marked for removal and the ad stays current.
                            if (System.currentTimeMillis() - status.time < AlarmManager
                                    .INTERVAL_DAY) {
                                Logger.debug(TAG, "mCurrentPopAd is showned, ignore");
                                // Removing it and clearing mCurrentPopAd means the next call moves
                                // on to the following ad in the list.
                                mPopList.remove(mCurrentPopAd);
                                saveOperationPopList();
                                mCurrentPopAd = null;
                                return;
                            } else {
                                Logger.debug(TAG, "mCurrentPopAd needs to be showned again");
                                needReshowAd = status;
                                break;
                            }
                        }
                    }
                    // Caches images for all remaining ads, but only when a shown list exists; with
                    // none, only the current ad's image is cached below.
                    AdImageLoader.cacheImages(mPopList);
                    // The old record is removed so showBackendAds can add a fresh timestamp when
                    // the ad appears again.
                    if (needReshowAd != null) {
                        shownList.remove(needReshowAd);
                        CompanionSetting.setShownedPopList(JsonParser.toJson(shownList));
                    }
                }

                // An uncached image only starts caching on this call; a later call finds it cached
                // and offers the AD task.
                if (mCurrentPopAd != null) {
                    if (AdImageLoader.isCached(mCurrentPopAd)) {
                        mPopUpManager.offerTask(PopUpMananger.PopUpTask
                                .AD);
                    } else {
                        AdImageLoader.cacheImage(mCurrentPopAd);
                    }
                }
            } else {
                return;
            }
        } else {
            Logger.debug(TAG, "mPopList is null, perhaps none popup add or network delay");
            mCurrentPopAd = null;
        }
    }

    /**
     * Shows the current ad as a type 3 dialog with the ad as JSON, then tracks the view and
     * records it so it is suppressed for a day.
     */
    private void showBackendAds() {
        if (mCurrentPopAd != null && isFront) {
            mPushAdDialog = new PushAdDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            bundle.putString("response", JsonParser
                    .toJson(mCurrentPopAd));
            mPushAdDialog.setArguments(bundle);
            mPushAdDialog.show(getActivity().getSupportFragmentManager(),
                    mPushAdDialog.getClass().getSimpleName());

            Properties params = new Properties();
            params.put("pop_view_event", mCurrentPopAd.id);
            params.put("image_source_id", mCurrentPopAd.imageSourceId);
            CompanionTracker.getInstance().getBuilderFactory("companion")
                    .simple().key("banner_pop_event").extras(params).track();

            // Removing it from the pending list and storing the list means the next load picks the
            // following ad.
            mPopList.remove(mCurrentPopAd);
            saveOperationPopList();
            List<AdStatus> list = JsonParser.parseArray(CompanionSetting.getShownedPopList(), AdStatus
                    .class);
            if (list == null) {
                list = new ArrayList<>();
            }
            // The record stores the ad's hashCode and the current time, matching what
            // loadPopAdImageFromNetwork compares against.
            list.add(new AdStatus(mCurrentPopAd.hashCode(), System.currentTimeMillis()));
            CompanionSetting.setShownedPopList(JsonParser.toJson(list));
        }
    }

    /**
     * An empty list is stored as "", which initPopAdList treats as no data and answers with a new
     * network request.
     */
    private void saveOperationPopList() {
        if (mPopList.isEmpty()) {
            PopAdStore.getInstance().savePopList("");
        } else {
            String json = JsonParser.toJson(mPopList);
            PopAdStore.getInstance().savePopList(json);
        }
    }

    /**
     * Dialogs are dismissed here to avoid showing them over a stopped activity. Pop-ups stay
     * disabled until onStart re-enables them.
     */
    @Override
    public void onStop() {
        if (mNotificationDialog != null && mNotificationDialog
                .isShowing()) {
            mNotificationDialog.dismiss();
            // Nulling the reference makes showNServiceUnavailableDialog build a new dialog for the
            // current activity the next time it is needed.
            mNotificationDialog = null;
        }
        if (mPushTextDialog != null && mPushTextDialog.isShowing()) {
            mPushTextDialog.dismiss();
            mPushTextDialog = null;
        }
        if (mPopUpManager != null) {
            mPopUpManager.dismissDialogs();
            mPopUpManager.setPopUpsEnabled(false);
        }
        super.onStop();
        OldTracker.getInstance().trackPageEvent(getClass().getName(),
                "page_stop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mAuthorizeDialog != null && mAuthorizeDialog.isAdded()) {
            // Allowing state loss lets the dialog close even after the host's state has been
            // saved.
            mAuthorizeDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        // Runs first so pending handler messages are dropped and the client's listeners are
        // removed before the other teardown.
        unInitModel();
        AccountPrefs.getInstance(getActivity())
                .removePreferenceListener(this);
        LifecycleHelper.reset();
        DataEventDispatcher.removeReceiver(this);
        OldTracker.getInstance().trackPageEvent(getClass().getName(),
                "page_destroy");

        // Pairs with the registration in init; the pop receiver is removed only if initPopAdList
        // created one.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNotificationReceiver);

        if (mPopSyncReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPopSyncReceiver);
            mPopSyncReceiver = null;
        }

        if (mFindWatchHelper != null) {
            mFindWatchHelper.release();
        }
        super.onDestroy();
        if (mApiClient != null) {
            // Removes this fragment as connection callback and failure listener, undoing the
            // builder calls in init.
            mApiClient.unregisterConnectionCallbacks(TicwearCardFragment
                    .this);
            mApiClient.unregisterConnectionFailedListener(
                    TicwearCardFragment.this);
        }

        mPreference.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Clears every pending message and runnable (a null token matches all), then nulls the
     * handler; setInitStatus and showNotificationSettings check for null before using it.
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

    /**
     * Either button stores the develop-mode setting, true for open and false for cancel.
     */
    private void showDevConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.develop_message).setPositiveButton(R
                        .string.open, new DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        CompanionSetting.setDevelopMode
                                (getActivity(), true);

                    }
                })
                .setNegativeButton(R.string.cancel, new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                CompanionSetting.setDevelopMode
                                        (getActivity(), false);
                            }
                        }).show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pair_new_device) {
            Intent intent = new Intent(getActivity(), ScanQrActivity
                    .class);
            intent.putExtra("logout", false);
            startActivity(intent);
            OldTracker.getInstance().trackClick("pair_device");
            return true;
        } else if (item.getItemId() == R.id.disconnect_device) {
            // The flag is set before disconnecting; connect status 2 is broadcast only when the
            // disconnect result succeeds.
            DataLayerListenerService.sDisconnectByUser.set(true);
            WearableApi.DATA_API.disconnect(mApiClient)
                    .setResultCallback(new ResultCallback<Status>() {

                        @Override
                        public void onResult(Status arg0) {
                            if (arg0 != null && arg0.isSuccess()) {
                                NotificationBroadcasts.sendConnectStatus
                                        (2,
                                                null);
                            }
                        }
                    });
            OldTracker.getInstance().trackClick
                    ("disable_connection");
            return true;
        } else if (item.getItemId() == R.id.find_watch) {
            // The controller is given the handler and MSG_DISMISS_FIND_DIALOG, which UIHandler
            // answers by dismissing the find dialog.
            mFindWatchHelper.showFindWatchWithHandler(mUIHandler,
                    MSG_DISMISS_FIND_DIALOG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Never reset, so the fourth and every later tap on version_tv shows the develop-mode dialog.
     */
    int clickCount = 0;
    final int DEVELOP_CNT = 4;

    @Override
    public void onClick(View v) {
        int what = v.getId();
        if (what == R.id.version_tv) {
            clickCount++;
            if (clickCount >= DEVELOP_CNT) {
                showDevConfirmDialog();
            }
        } else if (what == R.id.control_center) {
            // Only the first tap schedules the reset. Example: taps at 0, 500, 1000, 1500, 2000
            // and 2500 ms reach 6 and open DebugActivity; if the sixth tap comes after 4000 ms,
            // the count has already returned to 0.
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
                startActivity(new Intent(getActivity(), DebugActivity.class));
            }
        }
    }

    /**
     * Runs after every device status update; the dialog path is taken only when the application is
     * not triggering the service.
     */
    private void checkNServiceStatus() {
        boolean isTrigger = CompanionApplication
                .isTriggeringNService();
        Logger2.debug(TAG,
                "checkNServiceStatus isTrigger = " + isTrigger + ", isBind = " + NService.sBinded);
        if (!isTrigger) {
            showNServiceUnavailableDialog();
        }
    }

    /**
     * Does nothing once the service is bound or while pop-ups are disabled. Without notification
     * access it shows the settings dialog; otherwise it shows a confirm dialog, built once and
     * reused. Other pop-ups are paused while either is on screen.
     */
    private void showNServiceUnavailableDialog() {
        if (NService.sBinded) {
            return;
        }

        if (mPopUpManager.isPopUpsEnabled()) {
            if (!mNotificationUtil.isNotificationListenerEnabled()) {
                showNotificationSettings();
                mPopUpManager.setPopUpsPaused(true);
                return;
            }

            if (mNotificationDialog == null) {
                mNotificationDialog = new ConfirmDialog(getActivity());
                Spanned title = Html.fromHtml(getString(R.string
                        .noti_service_error_title));
                Spanned desc = Html.fromHtml((getString(R.string
                        .noti_service_unavailable_msg)));
                mNotificationDialog.setContent(title, desc);
                mNotificationDialog.setButtons(getResources()
                        .getString(R.string.dialog_optimise_cancel), getResources
                        ().getString(R.string.noti_service_setting));
                mNotificationDialog.setCanceledOnTouchOutside(false);
                mNotificationDialog.setCancelable(true);
                mNotificationDialog
                        .setListener(new ConfirmDialog.ConfirmDeleteListener() {
                            @Override
                            public void onSubmit() {
                                // Both buttons dismiss the dialog and resume pop-ups; only the
                                // submit button also opens the help page.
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
    }

    /**
     * Opens the protection help page in the in-app browser with back navigation enabled and a
     * localized title.
     */
    private void showNotificationHelpPage() {
        Intent help = new Intent(getActivity(), BrowserActivity.class);
        help.putExtra("url", "https://activities" +
                ".example" + "/watch-help/page/v4/help-protection-android.html" + "?system" +
                "=android");
        help.putExtra("can_goback", true);
        help.putExtra("key_title", getString(R.string
                .title_help_center));
        startActivity(help);
    }

    /**
     * The grant dialog is built once. On confirm it opens the system notification settings,
     * dismisses itself, resumes pop-ups and schedules showPopUps after 3000 ms.
     */
    private void showNotificationSettings() {
        if (mAuthorizeDialog == null) {
            mAuthorizeDialog = new NotificationEnableDialog();

            mAuthorizeDialog.setCallBack(new NotificationEnableDialog
                    .NotificationGrantCallback() {

                @Override
                public void onNotificatinEnable() {

                    mNotificationUtil.openNotificationSettings(getActivity
                            (), new NotificationListenerHelper
                            .ListenerChangeCallback() {

                        @Override
                        public void onNotificationChanged(boolean
                                                                  listenerState) {
                            // When the listener later turns on, pop-ups resume and are shown again
                            // after 3000 ms, unless the handler was cleared in onDestroy.
                            if (listenerState) {
                                mPopUpManager.setPopUpsPaused(false);

                                if (mUIHandler == null) {
                                    return;
                                }

                                mUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPopUpManager.showPopUps(
                                                getActivity(),
                                                mUIHandler);
                                    }
                                }, 3000);
                            }
                        }
                    });
                    mAuthorizeDialog.dismissAllowingStateLoss();
                    mPopUpManager.setPopUpsPaused(false);

                    mUIHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPopUpManager.showPopUps(
                                    getActivity(), mUIHandler);
                        }
                    }, 3000);
                }
            });
        }
        // The isAdded check keeps the same dialog fragment from being added twice.
        if (!mAuthorizeDialog.isAdded()) {
            mAuthorizeDialog.showSelf(getActivity(),
                    mAuthorizeDialog.getClass().getSimpleName());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences
                                                  sharedPreferences, String key) {
        // Only the device name and NFC feature keys rebuild the content list; the other listed
        // keys are deliberately ignored.
        if ("key_head_url".equals(key)
                || "key_nick_name".equals(key)
                || "key_device_id".equals(key)) {
            // account and device id changes need no refresh here
        } else if ("bluetooth_device_name".equals(key)) {
            refreshDataList();
        } else if ("wear_version_number".equals(key)
                || "develop_mode".equals(key)) {
            // version and develop mode changes need no refresh here
        } else if ("wear_has_nfc_feature".equals(key)) {
            refreshDataList();
        }
    }

    /**
     * Guarded by isAdded because preference and API callbacks can arrive when the fragment has no
     * activity; the helper's new list replaces mRecycleList.
     */
    private void refreshDataList() {
        if (isAdded()) {
            mRecycleList.clear();
            List<CardData> dataSet = TicwearMainUIHelper.getTicwearItems(getActivity());
            mRecycleList = dataSet;

            mContentView.setContentData(mRecycleList);
        }
    }

    /**
     * Sets the pending flag, then queries connected nodes. The result is applied only if no peer
     * event cleared the flag in the meantime, and only the first returned node is used.
     */
    private void setInitStatus() {
        Logger.debug(TAG, "setInitStatus");
        mBegingGettingNodes = true;

        WearableApi.CHANNEL_API.getConnectedNodes(mApiClient)
                .setResultCallback(
                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {

                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult
                                                         arg0) {
                                synchronized (mLock) {
                                    if (!mBegingGettingNodes) {
                                        return;
                                    }
                                    // A failed query, or a handler already cleared by onDestroy,
                                    // leaves mConnectedNode as it was and sends no update.
                                    if (arg0 == null || !arg0.getStatus()
                                            .isSuccess() || mUIHandler == null) {
                                        Logger.debug(TAG, "GetConnectedNodeResult is not success or handler is " +
                                                "null.");
                                        return;
                                    } else if (!arg0.getNodes().isEmpty()) {
                                        Logger.debugf(TAG,
                                                "GetConnectedNodeResult connected, status = %s",
                                                STATUS);
                                        Node2 node = arg0.getNodes()
                                                .get(0);
                                        refreshCurrentWearNode(node);

                                        // The first node's id is also saved in the connected-node
                                        // store; updateDeviceStatus saves mConnectedNode.nodeId
                                        // there again.
                                        ConnectedNodeStore.getInstance().saveNodeId(node.getId());

                                    } else {
                                        Logger.debugf(TAG,
                                                "GetConnectedNodeResult disconnected, status = %s",
                                                STATUS);
                                        mConnectedNode.connectionState = WearPairingPool.ConnectionState.Disconnected;
                                    }
                                    // Posting to the handler moves the redraw onto the main
                                    // thread, whichever thread delivered this result.
                                    mUIHandler.sendEmptyMessage(MSG_DEVICE_STATUS_CHANGED);
                                }
                            }

                        });
    }

    private void requestSyncBattery() {
        // Sends an empty payload; a battery message on the same path is handled by
        // onMessageReceived.
        TransmitionClient.getInstance().sendMessage("/companion/sync_wear_battery", new byte[]{});
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug(TAG, "onConnected: " + this);
        // The listeners are added only after the connection exists, and unInitModel removes them
        // before disconnecting.
        WearableApi.CHANNEL_API.addPeerListener(mApiClient, this);
        WearableApi.MESSAGE_API.addListener(mApiClient, this);
        setInitStatus();
        refreshDataList();
    }

    @Override
    public void onPeerConnected(Node2 peer) {
        Logger.debug(TAG, "onPeerConnected " + Thread.currentThread()
                .getName());
        synchronized (mLock) {
            // Clearing the flag under the lock makes any pending setInitStatus result return
            // without touching mConnectedNode.
            mBegingGettingNodes = false;
        }
        refreshCurrentWearNode(peer);

        mUIHandler.sendEmptyMessage(MSG_DEVICE_STATUS_CHANGED);
    }

    /**
     * Points the pairing pool and mConnectedNode at this node; isNearby picks ConnectedNearby,
     * otherwise ConnectedCloud. It also requests a battery sync.
     */
    private void refreshCurrentWearNode(@NonNull Node2 node) {
        if (node == null) {
            return;
        }

        WearPairingPool.getInstance().setCurrentNodeId(node.getId());

        mConnectedNode.nodeId = node.getId();
        mConnectedNode.nodeName = node.getDisplayName();
        mConnectedNode.connectionState = node.isNearby() ? WearPairingPool.ConnectionState.ConnectedNearby :
                WearPairingPool.ConnectionState.ConnectedCloud;

        requestSyncBattery();
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
        Logger.debug(TAG, "onPeerDisconnected");
        synchronized (mLock) {
            mBegingGettingNodes = false;
        }

        refreshCurrentWearNode(peer);
        // refreshCurrentWearNode sets a connected state, so it is overwritten here; the node keeps
        // the disconnected peer's id and name.
        mConnectedNode.connectionState = WearPairingPool.ConnectionState.Disconnected;

        mUIHandler.sendEmptyMessage(MSG_DEVICE_STATUS_CHANGED);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(TAG, "onConnectionFailed: " + connectionResult.toString());
    }

    /**
     * Returning false declines every data event URI; handleDataEvent has no body.
     */
    @Override
    public boolean canHandleDataEvent(Uri uri) {
        return false;
    }

    @Override
    public void handleDataEvent(DataEvent dataEvent) {

    }

    @Override
    public void onMessageReceived(final MessageEvent event) {
        String path = event.getPath();
        // Bytes are decoded with the platform default charset before the path is checked.
        final String data = new String(event.getData());
        if ("/companion/sync_wear_battery".equals(path)) {
            Logger.debug(TAG, "onMessageReceived: " + path + ", data: "
                    + data);
            // The field update and redraw run on the handler's thread; the payload must be decimal
            // text, for example "85" becomes batteryLevel 85.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnectedNode.batteryLevel = Integer.parseInt(data);
                    mUIHandler.sendEmptyMessage(MSG_DEVICE_STATUS_CHANGED);
                }
            });
        }
    }

    /**
     * Shows the guide video dialog (type 1) once, and only for telephony-capable models; the flag
     * is stored before showing. If the dialog fragment is already added it is dismissed instead.
     * In every other case the VIDEO task is cancelled.
     */
    public void showVideoGuideView() {
        if (!CompanionSetting
                .hasShownGuideVideo(getActivity())
                && TicwatchModels.supportTelephony(CompanionSetting.getWearModel())) {
            CompanionSetting
                    .setShownGuideVideo(getActivity());
            if (mPushAdDialog == null
                    || !mPushAdDialog.isAdded()) {
                mPushAdDialog = new PushAdDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                mPushAdDialog.setArguments(bundle);

                mPushAdDialog.show(getActivity()
                        .getSupportFragmentManager(),
                        mPushAdDialog.getClass()
                                .getSimpleName());
            } else {
                mPushAdDialog.dismissAllowingStateLoss();
            }
        } else {
            mPopUpManager.cancelTask(PopUpMananger.PopUpTask.VIDEO);
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are ignored.
     */
    static class UIHandler extends Handler {
        private WeakReference<TicwearCardFragment> mReference;

        public UIHandler(TicwearCardFragment fragment) {
            mReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TicwearCardFragment fragment = mReference.get();
            if (fragment == null) {
                return;
            }

            Logger.debug(TAG, "handleMessage " + msg.what);

            switch (msg.what) {
                case MSG_SHOW_BACKENDS_AD:
                    fragment.showBackendAds();
                    break;
                case MSG_SHOW_BACKENDS_VIDEO_AD:
                    fragment.showVideoGuideView();
                    break;
                case MSG_DISMISS_FIND_DIALOG:
                    if (fragment.mFindWatchHelper != null) {
                        fragment.mFindWatchHelper.dismiss();
                    }
                    break;
                case MSG_DEVICE_STATUS_CHANGED:
                    fragment.updateDeviceStatus();
                    break;
            }
        }
    }

    /**
     * On the first update the device view gets a one-item list with mConnectedNode; after that
     * only the existing card is updated. It then saves the node id and checks the notification
     * service.
     */
    private void updateDeviceStatus() {
        if (mConnectedNode != null && mDeviceView != null) {
            List<WatchNode> list = new ArrayList<WatchNode>();
            if (mDeviceView.getDeviceNodes() == null || mDeviceView.getDeviceNodes().isEmpty()) {
                list.add(mConnectedNode);
                setDeviceData(list);
            } else {
                mDeviceView.updateNode2(getDeviceData());
            }
        }

        ConnectedNodeStore.getInstance().saveNodeId(mConnectedNode.nodeId);
        checkNServiceStatus();
    }

    /**
     * Wraps each node in a DeviceCardItem; an empty input list leaves the view's nodes unchanged.
     */
    private void setDeviceData(@NonNull List<WatchNode> list) {
        List<CardItem> deviceData = new ArrayList<CardItem>();

        for (WatchNode node : list) {
            deviceData.add(new DeviceCardItem(getActivity(), node));
        }
        if (!deviceData.isEmpty()) {
            mDeviceView.setDeviceNodes(deviceData);
        }
    }

    /**
     * Builds a new card from the shared mConnectedNode, which is non-null because the field is
     * initialized at declaration.
     */
    private CardItem getDeviceData() {
        if (mConnectedNode != null) {
            return new DeviceCardItem(getActivity(), mConnectedNode);
        }

        return null;
    }

    /**
     * Page name reported for this screen, separate from the "companion" tracker used in
     * getPageTracker.
     */
    @Override
    public String getPageName() {
        return "watch_home";
    }
}
