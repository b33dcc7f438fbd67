/*
 * Runs the companion app's home screen. It has a drawer menu, a header that shows watch connection
 * state with battery and step counts, a banner pager, and a three-column grid of feature entries
 * whose members change with region, watch model and watch features. Wearable API callbacks become
 * messages for UIHandler, which sets the static STATUS first and then redraws the header. Two
 * preference stores report changes through one listener, which refreshes the header, the drawer
 * and the grid. Pop-up ads are read from stored JSON, checked against a record of recently shown
 * ads, cached, and offered to PopUpMananger. The API client is built in onCreate, connected in
 * onStart, and released in onDestroy.
 */
package com.torsazo.companion;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.ui.widget.CirclePageIndicator;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.companion.account.network.api.LoginResponseBean;
import com.torsazo.companion.base.ui.view.RatioImageView;
import com.torsazo.companion.lpa.SimOpenBaseActivity;
import com.torsazo.companion.magic.MagicActivity;
import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.companion.view.CircleView;
import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.companion.weather.WeatherLocationActivity;
import com.torsazo.health.companion.HealthCenterActivity;
import com.torsazo.health.core.data.pojo.DataType;
import com.torsazo.log.Properties;
import com.torsazo.stream.NService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.watch.DataLayerListenerService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.recorder.RecorderActivity;
import com.torsazo.wear.common.base.TicwatchModels;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.util.WatchInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import speech.sdk.AppContext;
import speech.sdk.DeviceIdUtil;
import speech.sdk.NetworkUtils;
import speech.sdk.DataEvent;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.WearableApi;
import speech.sdk.AccountPrefsStore;
import speech.sdk.WechatSportLauncher;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.AccountPrefs;
import speech.sdk.AccountUtil;
import speech.sdk.ReceiverManager;
import speech.sdk.CompanionTracker;
import speech.sdk.OldTracker;
import speech.sdk.PushClickTracker;
import speech.sdk.AdAction;
import speech.sdk.AdStatus;
import speech.sdk.BannerResult;
import speech.sdk.AdRequestFactory;
import speech.sdk.AdImageLoader;
import speech.sdk.AdActionRouter;
import speech.sdk.PopAd;
import speech.sdk.ConfirmDialog;
import speech.sdk.ModelChecker;
import speech.sdk.JsonParser;
import speech.sdk.Logger2;
import speech.sdk.LifecycleHelper;
import speech.sdk.FindWatchController;
import speech.sdk.GoogleFitSync;
import speech.sdk.NotificationBroadcasts;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.BannerLoader;
import speech.sdk.AppListSyncReceiver;
import speech.sdk.AppChecker;
import speech.sdk.ModuleInitializer;
import speech.sdk.BatteryOptimizeChecker;
import speech.sdk.AvatarTransformation;
import speech.sdk.DividerItemDecoration2;
import speech.sdk.Observable2;
import speech.sdk.Observables;
import speech.sdk.Observer;
import speech.sdk.DateUtils;
import speech.sdk.HealthDataSync;
import speech.sdk.HealthConfigManager;
import speech.sdk.DailyAccumulator;
import speech.sdk.ServerConfig;

import rx.subscriptions.CompositeSubscription;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class MainActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener,
        DataEventTargetReceiver, MessageApi.MessageListener, NodeApi.PeerListener,
        BannerLoader.BannerCallback {

    /**
     * These three codes are public, so code outside this class that holds mUIHandler can send
     * them. UIHandler maps them to showBackendAds, dismissUpgradingDialog and
     * updateConnectionStatus.
     */
    public static final int MSG_SHOW_BACKENDS_AD = 1026;
    public static final int MSG_DISMISS_UPDATING_DIALOG = 1025;
    private static final String TAG = "MainActivity";

    /**
     * Grid index where the bus card entry is inserted, with the bank card entry at the next index.
     * It counts from the order in which initView adds entries, so adding or removing an earlier
     * entry changes which neighbours the card entries land between.
     */
    private static final int TICPAY_CARD_ENTRY_POSITION = 5;

    public static final String WATCH_PAIRED = "watch_paired";

    /**
     * Each STATUS_* value equals the MSG_* code of the same meaning (1 bluetooth, 2 cloud, 3
     * disconnected). The handler turns a message into the matching status before it redraws the
     * header.
     */
    private final static int STATUS_BT_CONNECTED = 1;
    private final static int MSG_BT_CONNECTED = 1;
    private final static int STATUS_CLOUD_CONNECTED = 2;
    private final static int MSG_CLOUD_CONNECTED = 2;
    private final static int STATUS_DISCONNECTED = 3;
    private final static int MSG_DISCONNECTED = 3;
    public static final int MSG_UPDATE_HEADER = 1024;
    private static final int MSG_DISMISS_FIND_DIALOG = 1027;
    private static final String LOCALE_TW = "tw";
    private static final String LOCALE_EN = "en";
    private static final String BLUETOOTH_STATUS = "bluetooth_status";
    private static final String CONNECTED = "connected";

    /**
     * Static, so every MainActivity instance in the process shares the last known connection
     * state, and it outlives a recreated activity. Its starting value 0 matches no STATUS_*
     * constant, so updateConnectionStatus changes nothing and mNotificationReceiver ignores
     * triggers until the first connection message is handled.
     */
    private static int STATUS;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private Toolbar mToolbar;
    private CircleView mToolBarRedPoint;
    private LinearLayout mMenuRedPoint;
    private ImageView mUserPic;
    private View mStepView;
    private View mBatteryView;
    private TextView mAccountTv;
    private TextView mDeviceNameTv;
    private TextView mBatteryTv;
    private TextView mStepTv;
    private View mConnectedView;
    private View mDisconnectedView;
    private View mCouldConnectedView;

    private View mDisconnectedBall;
    private View mAuthorizeView;

    private ConfirmDialog mPushTextDialog;
    private ConfirmDialog mNotificationDialog;

    private UIHandler mUIHandler;

    private ProgressDialog mDialog;
    /**
     * mAwMode holds the last result of CheckAwStatusTask and picks which page openAwPage starts.
     * mIsCheckingAwMode is true from the task's onPreExecute until its onPostExecute. While it is
     * set, the drawer entry waits for the result instead of opening a page.
     */
    private boolean mAwMode;
    private boolean mIsCheckingAwMode;

    /**
     * State for the toolbar tap counter. count is the length of the current run of taps, firstTime
     * is the time of the previous tap in milliseconds, and interval is the largest gap in
     * milliseconds that still continues a run.
     */
    private int count = 0;
    private long firstTime = 0;
    private long interval = 500;
    private TorsazoApiClient mApiClient;

    private NotificationListenerHelper mNotificationUtil;

    private SharedPreferences mPreference;
    private AccountPrefs mAccountSettings;
    /**
     * Holds the health summary subscription made in initHealthDataObserver. onDestroy unsubscribes
     * it so the observer stops writing to mStepTv.
     */
    private CompositeSubscription mRegistrationHub = new CompositeSubscription();
    private ProgressDialog mUpgradingDialog;

    private RelativeLayout mSloganBg;
    private PopUpMananger mPopUpManager;
    private View mBatteryOptimizeLayout;
    private BannerLoader mBannerFetcher;
    private BannerAdapter mBannerAdapter;
    /**
     * onBannerFetched fills mBannerList and BannerAdapter reads it; while it is null or empty the
     * pager shows one default page. mPopList is the sorted queue of pop-up ads, and mCurrentPopAd
     * is its head as chosen by loadPopAdImageFromNetwork.
     */
    private List<BannerResult> mBannerList;
    private List<PopAd> mPopList;
    private PopAd mCurrentPopAd;
    private MainItemAdapter mMainAdapter;
    private MenuItem mDisConnectMenuItem;
    private MenuItem mFindWatchMenuItem;
    /**
     * The wanted enabled state of the disconnect and find-watch menu items. setTvBtDisClickable
     * can run before onCreateOptionsMenu has created the items, so the value is kept here and
     * applied when the menu is built.
     */
    private boolean mDisConnectMenuItemEnable;
    private BroadcastReceiver mPopSyncReceiver;

    /**
     * These exact entries are kept so later code can find, insert and remove them in the grid. The
     * adapter matches entries with List.contains and List.remove, and MainItemInfo does not
     * override equals, so only these same instances match. mStoreItem and mTicMirrorItem stay null
     * when the region check reports overseas.
     */
    private MainItemInfo mStoreItem;
    private MainItemInfo mTicMirrorItem;
    private MainItemInfo mMy3gInfo;
    private MainItemInfo mNfcItem;
    private MainItemInfo mNfcBusItem;

    private FindWatchController mFindWatchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.d(TAG, "onCreate: " + this);
        setContentView(R.layout.activity_main);

        // Registers this activity for connection and connection-failure callbacks. The client is
        // only connected in onStart, and onConnected is where the peer and message listeners are
        // added.
        mApiClient = new TorsazoApiClient.Builder(this)
                .addApi(WearableApi.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mNotificationUtil = new NotificationListenerHelper(getApplicationContext());

        // Both the account preferences and the local settings file report changes to
        // onSharedPreferenceChanged, which tells them apart only by key. onDestroy removes both
        // registrations.
        mAccountSettings = AccountPrefs.getInstance(getApplicationContext());
        mAccountSettings.addPreferenceListener(this);
        mPreference = getSharedPreferences("settings", MODE_PRIVATE);
        mPreference.registerOnSharedPreferenceChangeListener(this);

        mPopUpManager = PopUpMananger.getInstance();

        // initView reads mAccountSettings and mPopUpManager, so both are set before it runs, and
        // loads the pop-up ads through the operation module, which is set up first.
        ModuleInitializer.init();
        initView();

        LifecycleHelper.reset();
        if(!AppChecker.isOverseas(this)) {
            ReceiverManager.getInstance().register(getApplicationContext());
        }

        /**
         * 注册事件传递接收器。当消息可以被本页面处理时，由DataEventDispatcher
         * 进行事件的派发
         */
        DataEventDispatcher.registerReceiver(this);
        OldTracker.getInstance().trackPageEvent(getClass().getName(), "page_create");

        // The launching intent may carry bluetooth_status set to connected. In that case the
        // disconnect and find-watch menu items are enabled at once, without waiting for the first
        // connection message; any other value, or no extra, leaves them as they are.
        Intent intent = getIntent();
        if (intent.getStringExtra(BLUETOOTH_STATUS) != null &&
                intent.getStringExtra(BLUETOOTH_STATUS).equals(CONNECTED)) {
            setTvBtDisClickable(true);
        }
        GoogleFitSync.connectGoogleFit(MainActivity.this);
        // Local broadcasts with this action reach mNotificationReceiver, which acts only while
        // STATUS is a connected state. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.torsazo.companion.ACTION_TRIGGER_NSERVICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, filter);
        // The notification blacklist is fetched from the server only when the stored settings say
        // it is due, using the application's shared request queue.
        if (NotificationDataSetting.needUpdateBlackListFromServer(AppContext.getContext())) {
            NotificationDataSetting.updateBlackListFromServer(AppContext.getContext(),
                    CompanionApplication.getInstance().appRequestQueue);
        }
        // Pop-ups are enabled here and again in every onStart, because onStop disables them. On
        // the first launch recorded by CompanionSetting.getFirstOpen, two one-time pop-up tasks
        // are queued and the flag is then set, so later launches skip them.
        mPopUpManager.setPopUpsEnabled(true);
        if (!CompanionSetting.getFirstOpen()) {
            mPopUpManager.offerTask(PopUpMananger.PopUpTask.VIDEO);
            mPopUpManager.offerTask(PopUpMananger.PopUpTask.MIUI);
            CompanionSetting.setFirstOpen(true);
        }
        mFindWatchHelper = new FindWatchController(this);
    }

    public void initView() {
        // Created on the thread that runs onCreate, so messages and posts sent to it from wearable
        // callbacks run on that thread, where views may be touched.
        mUIHandler = new UIHandler(this);
        Intent intent = getIntent();
        // A launch carrying the check-update action counts as a tap on a push message and is
        // passed to PushClickTracker. Other actions are not tracked here.
        if (TextUtils.equals(intent.getAction(), "com.torsazo.companion.action.CHECK_UPDATE")) {
            PushClickTracker.handlePushIntent(intent);
        }
        initToolBar();
        mConnectedView = findViewById(R.id.connected_view);
        mBatteryView = findViewById(R.id.battery_layout);
        mStepView = findViewById(R.id.step_layout);
        mBatteryTv = (TextView) findViewById(R.id.battery_tv);
        mStepTv = (TextView) findViewById(R.id.step_tv);

        mCouldConnectedView = findViewById(R.id.cloud_sync_view);
        mCouldConnectedView.setOnClickListener(this);
        mDisconnectedView = findViewById(R.id.disconnect_view);
        mDisconnectedBall = findViewById(R.id.disconnect_layout);
        mDisconnectedBall.setOnClickListener(this);
        mBatteryOptimizeLayout = findViewById(R.id.layout_battery_optimize);
        mBatteryOptimizeLayout.setOnClickListener(this);
        // One condensed font asset is applied to the battery rate, battery level and step count
        // texts.
        Typeface typeface =
                Typeface.createFromAsset(getAssets(), "fonts/DINCond-Regular.otf");
        ((TextView) findViewById(R.id.battery_rate_tv)).setTypeface(typeface);
        mBatteryTv.setTypeface(typeface);
        mStepTv.setTypeface(typeface);
        mDeviceNameTv = (TextView) findViewById(R.id.device_name);

        mSloganBg = (RelativeLayout) findViewById(R.id.slogan_layout);
        ViewPager pager = (ViewPager) findViewById(R.id.slogan_pager);
        CirclePageIndicator indicator =
                (CirclePageIndicator) findViewById(R.id.slogan_indicator);
        // Pop-up ads are loaded only outside the overseas region. Overseas, mPopList stays null
        // and loadPopAdImageFromNetwork returns early. Banners are requested in every region, and
        // onBannerFetched fills the pager when they arrive.
        if (!AppChecker.isOverseas(this)) {
            mPopList = loadPopAdList();
        }
        mBannerFetcher = new BannerLoader(this);
        mBannerFetcher.loadBanners(this);

        mBannerAdapter = new BannerAdapter();
        pager.setAdapter(mBannerAdapter);
        indicator.setViewPager(pager);
        pager.setFocusable(true);
        pager.setFocusableInTouchMode(true);
        pager.requestFocus();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // showNotificationSettings hides the drawer layout while the permission overlay is up, and
        // the overlay's button makes it visible again. It starts visible here.
        mDrawerLayout.setVisibility(View.VISIBLE);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        // The toolbar's navigation button opens the drawer directly and records the tap. The
        // toggle added below keeps the icon state in step with the drawer.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
                OldTracker.getInstance().trackClick("home");
            }
        });
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        invalidateNavigationMenu();
        mNavigationView.setNavigationItemSelectedListener(this);
        // Menu text colour follows the enabled state. Disabled entries, such as sync_app while no
        // watch is on bluetooth, get the disabled colour, and enabled entries get black.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        };
        int[] colors = new int[]{
                getResources().getColor(R.color.menu_item_disable_text),
                Color.BLACK
        };
        ColorStateList csl = new ColorStateList(states, colors);
        mNavigationView.setItemTextColor(csl);

        mToolBarRedPoint = (CircleView) findViewById(R.id.remind_red_point);
        // The referral entry's action view holds a red dot. It and the toolbar dot are shown when
        // CompanionSetting.getRedPointStatus is true. Both are hidden, and the flag is cleared,
        // when the referral entry is opened.
        mMenuRedPoint = (LinearLayout) mNavigationView.getMenu().findItem(R.id.referral_bonus)
                .getActionView();

        if (CompanionSetting.getRedPointStatus()) {
            mToolBarRedPoint.setVisibility(View.VISIBLE);
            mMenuRedPoint.setVisibility(View.VISIBLE);
        }

        View header =
                mNavigationView.inflateHeaderView(R.layout.nav_header_main);
        header.findViewById(R.id.header_layout).setOnClickListener(this);
        mUserPic = (ImageView) header.findViewById(R.id.user_pic);
        mAccountTv = (TextView) header.findViewById(R.id.user_nickname);

        // The version footer is inflated into the navigation view. Taps on it count toward the
        // developer-mode dialog in onClick.
        LayoutInflater.from(this)
                .inflate(R.layout.version_info, mNavigationView, true);
        TextView versionInfoTv = (TextView) findViewById(R.id.version_tv);
        final String versionName = getAppVersionName();
        versionInfoTv.setText(versionName);
        versionInfoTv.setOnClickListener(this);
        // Grid entries are added in display order. updateTicpayEntry, update3gCenter and
        // switchDevice count their insert positions against this order, so reordering here moves
        // where those entries appear.
        mMainAdapter = new MainItemAdapter();
        mMainAdapter.addData(new MainItemInfo(R.string.item_notification_center,
                R.drawable.notification_main, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                startActivity(intent);
                OldTracker.getInstance().trackClick("notification_entry");
            }
        }));
        mMainAdapter.addData(new MainItemInfo(R.string.item_watchface_center,
                R.drawable.watchface_center_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewWatchFaceActivity.class);
                startActivity(intent);
                OldTracker.getInstance().trackClick("watchface_entry");
            }
        }));

        mMainAdapter.addData(new MainItemInfo(R.string.item_glance_center,
                R.drawable.glance_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CardManageActivity.class);
                startActivity(intent);
                OldTracker.getInstance().trackClick("quick_card_entry");
            }
        }));
        mMainAdapter.addData(new MainItemInfo(R.string.item_appstore,
                R.drawable.appstore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.startActivityForAppstore(v.getContext());
                OldTracker.getInstance().trackClick("appstore_entry");
            }
        }));

        // The health entry needs a login token. With a non-empty token it opens the health center;
        // with an empty or missing one it starts the login flow. The tap is tracked either way.
        mMainAdapter.addData(new MainItemInfo(R.string.item_health_center,
                R.drawable.health_center_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(AccountPrefsStore.getLoginToken())) {
                    Intent intent = new Intent(MainActivity.this, HealthCenterActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, StartEntry.class);
                    TicwearUiUtils.startLogin(MainActivity.this, intent);
                }
                OldTracker.getInstance().trackClick("health_entry");
                CompanionTracker.getInstance().getBuilderFactory("fitness").click()
                        .page("home")
                        .button("health_entrance").track();
            }
        }));

        mMainAdapter.addData(new MainItemInfo(R.string.item_weather_center,
                R.drawable.weath_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WeatherLocationActivity.class);
                startActivity(intent);
                OldTracker.getInstance().trackClick("weather_entry");
            }
        }));

        mMainAdapter.addData(new MainItemInfo(R.string.label_music_manager,
                R.drawable.tm_homelist_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MusicCenterActivity.class);
                startActivity(intent);
                OldTracker.getInstance().trackClick("music_entry");
            }
        }));

        mMainAdapter.addData(new MainItemInfo(R.string.item_recorder,
                R.drawable.record_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RecorderActivity.class);
                startActivity(intent);
                OldTracker.getInstance().trackClick("record_entry");
            }
        }));

        // Overseas builds show the fitness title and icon in this slot, other builds the sport
        // title and icon. Both launch the same sport flow, but only while the transport client
        // reports a connected watch; otherwise a toast asks the user to connect first.
        final boolean overseas = AppChecker.isOverseas(this);
        mMainAdapter.addData(new MainItemInfo(overseas
                ? R.string.fit_title : R.string.label_wechat_sport,
                overseas ? R.drawable.ic_fitness_step
                        : R.drawable.wechat_main,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TransmitionClient.getInstance().isConnected()) {
                    WechatSportLauncher.launch(MainActivity.this, null);
                } else {
                    Toast.makeText(MainActivity.this, R.string.connect_wear_first, Toast.LENGTH_SHORT).show();
                }
                OldTracker.getInstance().trackClick("wechat_sport_entry");
            }
        }));

        // The taxi entry exists only overseas, and the store and mirror entries below exist only
        // elsewhere, so the grid length differs between regions.
        if (AppChecker.isOverseas(this)) {
            mMainAdapter.addData(new MainItemInfo(R.string.magic_taxi,
                    R.drawable.taxi_main,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, MagicActivity.class);
                            startActivity(intent);
                            OldTracker.getInstance().trackClick("taxi_entry");
                        }
                    }));
        }

        if (!AppChecker.isOverseas(this)) {
            // The store title and link follow the partner-model check on the stored wear model.
            // The link is chosen at tap time, so a model change after startup changes the link
            // even before switchDevice updates the title. The mirror entry is always built here
            // but is added only for non-partner models.
            mStoreItem = new MainItemInfo(ModelChecker.isPartnerModel(CompanionSetting.getWearModel())
                    ? R.string.item_aimoke_store : R.string.item_wenwen_store,
                    R.drawable.wenwenstore,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                            intent.putExtra("url",
                                    ModelChecker.isPartnerModel(CompanionSetting.getWearModel())
                                            ? "https://brand-store.example"
                                            : "https://store.example?utm_campaign=ticwear&utm_medium=main_activity&utm_source=android_companion");
                            intent.putExtra("add_wwid_cookie", true);
                            startActivity(intent);
                            OldTracker.getInstance().trackClick("wenwen_store_entry");
                        }
                    });
            mTicMirrorItem = new MainItemInfo(R.string.item_ticmirror,
                    R.drawable.ticmirror, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                    // The mirror page gets the account token, read at tap time, as a query
                    // parameter.
                    intent.putExtra("url",
                            "https://mirror.example/pages/setting/setting-companion?wwid_token="
                                    + mAccountSettings.getToken());
                    startActivity(intent);
                    OldTracker.getInstance().trackClick("ticmirror_entry");
                }
            });
            mMainAdapter.addData(mStoreItem);
            if (!ModelChecker.isPartnerModel(CompanionSetting.getWearModel())) {
                mMainAdapter.addData(mTicMirrorItem);
            }
        }

        mMainAdapter.addData(new MainItemInfo(R.string.item_help_center,
                R.drawable.help_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHelpWeb();
                OldTracker.getInstance().trackClick("help_entry");
            }
        }));

        // The two payment card entries are built here but not added; updateTicpayEntry decides
        // whether they appear. Each opens the payment center only while the watch is connected:
        // the bank card entry passes 0 and the bus card entry passes 1.
        mNfcItem = new MainItemInfo(R.string.label_bank_card,
                R.drawable.ic_ticpay, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TransmitionClient.getInstance().isConnected()) {
                    PaymentCenterActivity.start(MainActivity.this, 0);
                }else{
                    Toast.makeText(MainActivity.this.getApplicationContext(),R.string.ticpay_bluetooth_disconnected, Toast.LENGTH_SHORT).show();
                }
                OldTracker.getInstance().trackClick("nfc_entry");
            }
        });
        mNfcBusItem = new MainItemInfo(R.string.label_bus_card,
                R.drawable.ic_ticpay, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TransmitionClient.getInstance().isConnected()) {
                    PaymentCenterActivity.start(MainActivity.this, 1);
                }else{
                    Toast.makeText(MainActivity.this.getApplicationContext(),R.string.ticpay_bluetooth_disconnected, Toast.LENGTH_SHORT).show();
                }
                OldTracker.getInstance().trackClick("nfc_entry");
            }
        });

        updateTicpayEntry();
        RecyclerView mainRecycleView = (RecyclerView) findViewById(R.id.main_recycler_view);
        // Three columns with vertical scrolling. setHasFixedSize tells the RecyclerView that item
        // changes never change its own size, so it skips re-measuring itself on inserts and
        // removals.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mainRecycleView.setLayoutManager(layoutManager);
        mainRecycleView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration2(2, getResources().getColor
                        (R.color.block_divider_color), 1, getResources().getDimensionPixelSize(R
                        .dimen.main_recycleview_item_line_gap));
        mainRecycleView.addItemDecoration(itemDecoration);
        mainRecycleView.setAdapter(mMainAdapter);
        // The 3g entry picks its destination from the stored channel at tap time. One named
        // channel opens SimOpenBaseActivity, a second opens a fixed web page, and any other value,
        // including null, opens a web page with the account token appended.
        mMy3gInfo = new MainItemInfo(R.string.item_3g_center, R.drawable.ic_3g,
                new OnClickListener() {
            @Override
            public void onClick(View v) {
                String channel = CompanionSetting.getTicwatchChannel();
                if ("unicom".equals(channel)) {
                    Intent intent = new Intent(MainActivity.this, SimOpenBaseActivity.class);
                    startActivity(intent);
                } else if ("yuanchuan".equals(channel)) {
                    Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                    intent.putExtra("url",
                            "http://activities-cn.example/ticwatch-yuanchuan/page/my-3g.html");
                    intent.putExtra("can_goback", true);
                    intent.putExtra("key_title", getString(R.string.item_3g_center));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                    intent.putExtra("url",
                            "https://service.example/home?token="
                                    + mAccountSettings.getToken());
                    intent.putExtra("can_goback", true);
                    intent.putExtra("key_title", getString(R.string.item_3g_center));
                    startActivity(intent);
                }
                OldTracker.getInstance().trackClick("3g_entry");
            }
        });
        // Order matters here. update3gCenter inserts relative to the current grid length, so it
        // runs after the fixed and payment entries are in place. switchDevice then adjusts the
        // store title and the mirror entry.
        update3gCenter();
        loadAccountInfoFromNetwork();
        loadPopAdImageFromNetwork();
        initHealthDataObserver();
        switchDevice();
    }

    /**
     * Shows the battery-optimization banner only while the app is not exempt. It runs on every
     * resume, so coming back from settings after granting the exemption hides the banner.
     */
    private void checkBatteryOptimization() {
        if (BatteryOptimizeChecker.isIgnoringOptimization(this)) {
            mBatteryOptimizeLayout.setVisibility(View.GONE);
        } else {
            mBatteryOptimizeLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBannerFetched(List<BannerResult> bannerList) {
        mBannerList = bannerList;
        if (mBannerAdapter != null) {
            mBannerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the parsed stored list when one exists. When nothing is stored, it queues a network
     * request, registers mPopSyncReceiver for action_pop_ready and returns null. When the
     * broadcast arrives, the newly stored list is parsed into mPopList and
     * loadPopAdImageFromNetwork runs again. The receiver stays registered until onDestroy.
     */
    private List<PopAd> loadPopAdList() {
        String popList = CompanionSetting.getOperationPopList();
        if (TextUtils.isEmpty(popList)) {
            CompanionApplication.getInstance().appRequestQueue.add(
                    AdRequestFactory.createRequest(this, 2));
            IntentFilter popReadyFilter = new IntentFilter("action_pop_ready");
            mPopSyncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("action_pop_ready".equals(intent.getAction())) {
                        mPopList = parsePopList(CompanionSetting.getOperationPopList());
                        Logger2.d(TAG, "fetch pop list success");
                        loadPopAdImageFromNetwork();
                    }
                }
            };
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mPopSyncReceiver, popReadyFilter);
            return null;
        }
        return parsePopList(popList);
    }

    /**
     * Parses a JSON array into PopAd objects and sorts them by PopAd's natural order. The first
     * element after sorting is the one loadPopAdImageFromNetwork picks.
     */
    private List<PopAd> parsePopList(String json){
        List<PopAd> list = JSON.parseArray(json, PopAd.class);
        Collections.sort(list);
        return list;
    }

    /**
     * Adds the 3g entry when the stored model supports telephony and removes it when it does not;
     * the contains check means a repeated call leaves the grid as it is. Inserting at
     * getItemCount() - 2 leaves the last two entries after it. For example, with 12 entries it
     * lands at index 10, and the entries at 10 and 11 move to 11 and 12.
     */
    private void update3gCenter() {
        boolean supportTelephony =
                TicwatchModels.supportTelephony(CompanionSetting.getWearModel());
        boolean inList = mMainAdapter.contains(mMy3gInfo);
        if (supportTelephony && !inList) {
            mMainAdapter.insertData(mMainAdapter.getItemCount() - 2, mMy3gInfo);
        } else if (!supportTelephony && inList) {
            mMainAdapter.removeData(mMy3gInfo);
        }
    }

    /**
     * Only mNfcItem is checked for presence, because both card entries are added and removed
     * together. With the feature present, the bus card goes to TICPAY_CARD_ENTRY_POSITION and the
     * bank card right after it. With ten entries they take indices 5 and 6, and the entry that was
     * at 5 moves to 7. Overseas both are removed; if they were never added, the list is unchanged.
     */
    private void updateTicpayEntry() {
        if (!AppChecker.isOverseas(this)) {
            boolean hasNfcFeature = CompanionSetting.getWearHasNfcFeature();
            boolean inList = mMainAdapter.contains(mNfcItem);
            if(hasNfcFeature && !inList){
                mMainAdapter.insertData(TICPAY_CARD_ENTRY_POSITION, mNfcBusItem);
                mMainAdapter.insertData(TICPAY_CARD_ENTRY_POSITION + 1, mNfcItem);
            }else if(!hasNfcFeature && inList){
                mMainAdapter.removeData(mNfcItem);
                mMainAdapter.removeData(mNfcBusItem);
            }
        } else {
            mMainAdapter.removeData(mNfcItem);
            mMainAdapter.removeData(mNfcBusItem);
        }
    }

    private void initToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Seven toolbar taps, each at most interval (500 ms) after the one before, open
        // DebugActivity; a longer gap restarts the run at 1. Taps at 0, 400, 800, 1200, 1600, 2000
        // and 2400 ms give counts 1 to 7 and open it on the last tap. An eighth quick tap makes
        // count 8, so the screen opens only once per run.
        mToolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime <= interval) {
                    count++;
                } else {
                    count = 1;
                }
                firstTime = secondTime;
                if (count == 7) {
                    startActivity(new Intent(MainActivity.this, DebugActivity.class));
                }
            }
        });
        // A long press shows the channel name and logger debug info in a toast. If the
        // getApplicationInfo lookup throws, the toast is skipped and the stack trace printed.
        // Returning true consumes the long press, so no click follows and the tap counter is not
        // advanced.
        mToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    getPackageManager().getApplicationInfo(
                            getPackageName(), PackageManager.GET_META_DATA);
                    String channelName = CompanionSetting.getTicwatchChannel();
                    Toast.makeText(getApplication(), channelName + " : " + Logger2.getDebugInfo(),
                            Toast.LENGTH_LONG).show();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Subscribes to daily health summaries, and each update recomputes today's step count. The
     * subscription is added to mRegistrationHub so onDestroy can end it.
     */
    private void initHealthDataObserver() {
        mRegistrationHub.add(Observables.subscribe(HealthConfigManager
                .getInstance().getSummaries(),
                new Observer<SparseArray<DailyAccumulator>>() {
                    @Override
                    public void update(Observable2<SparseArray<DailyAccumulator>> who,
                                       SparseArray<DailyAccumulator> data) {
                        updateStep(data);
                    }
                }));
    }

    /**
     * The current time is converted from milliseconds to seconds and then to a day key with
     * DateUtils.toDayKey. That key looks up today's accumulator in the sparse array. If there is
     * no entry for today, the step text shows 0.
     */
    private void updateStep(SparseArray<DailyAccumulator> data) {
        DailyAccumulator today = data.get(DateUtils.toDayKey((int) TimeUnit.MILLISECONDS.toSeconds(
                System.currentTimeMillis())));
        int todaySteps = today == null ? 0 : today.getTotal(DataType.Step);
        mStepTv.setText(String.valueOf(todaySteps));
    }

    /**
     * Prefixes a non-empty version name with "v", so "2.3.1" becomes "v2.3.1". An empty name gives
     * an empty string.
     */
    public String getAppVersionName() {
        final String versionName = AppChecker.getVersionName();
        return versionName.isEmpty() ? "" : "v" + versionName;
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it call appExit on the
     * application and then let the default handling finish the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerVisible(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            CompanionApplication.getInstance().appExit();
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mPopUpManager.setPopUpsEnabled(true);
        if (mApiClient != null) {
            mApiClient.connect();
        }
        updateNickname();
        updateAvatar(mAccountSettings.getHeadUrl());
        OldTracker.getInstance().trackPageEvent(getClass().getName(), "page_start");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.d(TAG, "onResume: " + this);
        setDeviceName();
        updateAwStatus();
        mPopUpManager.showPopUps(this, mUIHandler);

        requestSyncBattery();
        checkBatteryOptimization();

        HealthDataSync.requestFullPullFromWear(this);
    }

    /**
     * Takes the head of mPopList as the candidate ad. If its hash is in the stored shown-list with
     * a time less than a day ago, it is dropped from the queue, the queue is saved, and nothing is
     * offered. If the match is older, that stale record is removed so showBackendAds can write a
     * fresh one. An ad last shown 23 hours ago is skipped; one shown 25 hours ago is offered
     * again.
     */
    private void loadPopAdImageFromNetwork() {
        if (mPopList == null) {
            Logger2.d(TAG, "mPopList is null, perhaps none popup add or network delay");
            mCurrentPopAd = null;
            return;
        }
        if (mPopList.isEmpty()) {
            return;
        }
        Logger2.d(TAG, "mPopList: " + mPopList.toString());
        mCurrentPopAd = mPopList.get(0);
        String shownedPopList = CompanionSetting.getShownedPopList();
        List<AdStatus> list = JsonParser.parseArray(shownedPopList, AdStatus.class);

        if (list != null && list.size() > 0) {
            AdStatus foundIt = null;
            for (AdStatus status : list) {
                if (status.hashcode == mCurrentPopAd.hashCode()) {
                    // Shown within the last day
                    if (System.currentTimeMillis() - status.time < 86400000L) {
                        Logger2.d(TAG, "mCurrentPopAd is showned, ignore");
                        mPopList.remove(mCurrentPopAd);
                        saveOperationPopList();
                        mCurrentPopAd = null;
                        return;
                    } else {
                        Logger2.d(TAG, "mCurrentPopAd needs to be showned again");
                        foundIt = status;
                        break;
                    }
                }
            }
            // Starts caching images for every ad left in the queue; this happens only when a
            // shown-list exists.
            AdImageLoader.cacheImages(mPopList);
            if (foundIt != null) {
                list.remove(foundIt);
                CompanionSetting.setShownedPopList(JsonParser.toJson(list));
            }
        }
        // The AD pop-up task is offered only once the candidate's image is cached. Otherwise
        // caching starts now, and the ad is checked again the next time this method runs.
        if (mCurrentPopAd != null) {
            if (AdImageLoader.isCached(mCurrentPopAd)) {
                mPopUpManager.offerTask(PopUpMananger.PopUpTask.AD);
            } else {
                AdImageLoader.cacheImage(mCurrentPopAd);
            }
        }
    }

    /**
     * Opens the ad page with the candidate serialized as JSON and logs the view. It then removes
     * the ad from the queue, saves the queue, and appends the ad's hash and the current time to
     * the shown-list that loadPopAdImageFromNetwork checks. Does nothing when there is no
     * candidate.
     */
    private void showBackendAds() {
        if (mCurrentPopAd != null) {
            Intent intent = new Intent(this, PushAdActivity.class);
            intent.putExtra("type", 3);
            intent.putExtra("response", JsonParser.toJson(mCurrentPopAd));
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            Properties properties = new Properties();
            properties.put("pop_view_event", mCurrentPopAd.id);
            properties.put("image_source_id", mCurrentPopAd.imageSourceId);
            CompanionTracker.getInstance().getBuilderFactory("companion").simple()
                    .key("banner_pop_event").extras(properties).track();
            mPopList.remove(mCurrentPopAd);
            saveOperationPopList();
            String oldList = CompanionSetting.getShownedPopList();
            List<AdStatus> list = JsonParser.parseArray(oldList, AdStatus.class);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(new AdStatus(mCurrentPopAd.hashCode(), System.currentTimeMillis()));
            CompanionSetting.setShownedPopList(JsonParser.toJson(list));
        }
    }

    /**
     * An empty queue is stored as an empty string, which loadPopAdList treats as nothing stored,
     * so the next launch requests a fresh list from the network.
     */
    private void saveOperationPopList() {
        if (mPopList.isEmpty()) {
            CompanionSetting.setOperationPopList("");
        } else {
            CompanionSetting.setOperationPopList(JsonParser.toJson(mPopList));
        }
    }

    /**
     * The aw check runs only outside the overseas region. Overseas, mAwMode stays false and
     * invalidateNavigationMenu hides the drawer entry.
     */
    private void updateAwStatus() {
        if(!AppChecker.isOverseas(this)) {
            new CheckAwStatusTask().execute(this);
        }
    }

    @Override
    public void onStop() {
        // Dialogs are closed and pop-ups disabled while the activity is stopped. onStart is where
        // pop-ups are enabled again.
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }

        if (mPushTextDialog != null && mPushTextDialog.isShowing()) {
            mPushTextDialog.dismiss();
            mPushTextDialog = null;
        }
        mPopUpManager.dismissDialogs();
        mPopUpManager.setPopUpsEnabled(false);
        super.onStop();
        OldTracker.getInstance().trackPageEvent(getClass().getName(), "page_stop");
    }

    @Override
    public void onDestroy() {
        Logger2.d(TAG, "onDestroy: " + this);
        mRegistrationHub.unsubscribe();
        mAccountSettings.removePreferenceListener(this);
        unInitModel();
        AccountPrefs.getInstance(this).removePreferenceListener(this);
        mPreference.unregisterOnSharedPreferenceChangeListener(this);
        LifecycleHelper.reset();
        DataEventDispatcher.removeReceiver(this);
        OldTracker.getInstance().trackPageEvent(getClass().getName(), "page_destroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        if (mBannerFetcher != null) {
            mBannerFetcher.unregisterBannerReceiver();
            mBannerFetcher = null;
        }
        if (mPopSyncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPopSyncReceiver);
            mPopSyncReceiver = null;
        }
        if(mFindWatchHelper != null){
            mFindWatchHelper.release();
        }
        super.onDestroy();
    }

    /**
     * Pending messages and posts, such as delayed pop-up displays or queued connection updates,
     * are dropped before the handler reference is cleared, so none of them run after destruction.
     * The peer and message listeners are removed before the client disconnects.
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
     * Confirming turns developer mode on and shows the advanced-settings drawer entry. Cancelling
     * turns it off and hides the entry.
     */
    private void showDevConfirmDialog() {
        new android.app.AlertDialog.Builder(this).setMessage(R.string.develop_message)
                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CompanionSetting.setDevelopMode(MainActivity.this, true);
                        mNavigationView.getMenu().findItem(R.id.more_setting).setVisible(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CompanionSetting.setDevelopMode(MainActivity.this, false);
                        mNavigationView.getMenu().findItem(R.id.more_setting).setVisible(false);
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mDisConnectMenuItem = menu.findItem(R.id.disconnect_device);
        mDisConnectMenuItem.setEnabled(mDisConnectMenuItemEnable);
        mFindWatchMenuItem = menu.findItem(R.id.find_watch);
        mFindWatchMenuItem.setEnabled(mDisConnectMenuItemEnable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pair_new_device) {
            Intent intent = new Intent(this, ScanQrActivity.class);
            intent.putExtra("logout", false);
            startActivity(intent);
            OldTracker.getInstance().trackClick("pair_device");
            return true;
        } else if (item.getItemId() == R.id.disconnect_device) {
            // The shared user-disconnect flag is set before the disconnect call, so it is already
            // true when the disconnect completes. Only a successful status sends the
            // connect-status broadcast and disables the menu items; a failed or null status
            // changes nothing here.
            DataLayerListenerService.sDisconnectByUser.set(true);
            WearableApi.DATA_API.disconnect(mApiClient)
                    .setResultCallback(new ResultCallback<com.torsazo.android.common.api.Status>() {
                @Override
                public void onResult(com.torsazo.android.common.api.Status status) {
                    if (status != null && status.isSuccess()) {
                        NotificationBroadcasts.sendConnectStatus(2, null);
                        setTvBtDisClickable(false);
                    }
                }
            });
            OldTracker.getInstance().trackClick("disable_connection");
            return true;
        } else if(item.getItemId() == R.id.find_watch) {
            // The find-watch dialog gets the handler and MSG_DISMISS_FIND_DIALOG. When that
            // message arrives, UIHandler calls dismiss on the helper.
            mFindWatchHelper.showFindWatchWithHandler(mUIHandler, MSG_DISMISS_FIND_DIALOG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * clickCount counts taps on the version text and is never reset. From the DEVELOP_CNT-th tap
     * (the fourth) on, every tap opens the developer dialog again.
     */
    int clickCount = 0;
    final int DEVELOP_CNT = 4;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header_layout) {
            TicwearUiUtils.openProfile(this, null);
            mDrawerLayout.closeDrawer(GravityCompat.START);
            OldTracker.getInstance().trackClick("profile_entry");
        } else if (id == R.id.version_tv) {
            clickCount++;
            if (clickCount >= DEVELOP_CNT) {
                showDevConfirmDialog();
            }
        } else if (id == R.id.disconnect_layout) {
            // With no stored device address, the disconnected ball starts pairing by QR scan. With
            // an address, it reopens setup for that device with pair_new_device set to false, so
            // the known watch is reconnected.
            String address = CompanionSetting.getDeviceAddress(getBaseContext());
            if (TextUtils.isEmpty(address)) {
                Intent intent = new Intent(this, ScanQrActivity.class);
                intent.putExtra("logout", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SetupActivity.class);
                intent.putExtra("pair_new_device", false);
                intent.putExtra("pair_device_address", address);
                startActivity(intent);
            }
        } else if (id == R.id.btn_authorized) {
            // Button on the notification-permission overlay. It opens notification settings with a
            // callback, hides the overlay, resumes pop-ups, schedules them to show after three
            // seconds, and makes the drawer layout visible again. If the callback later reports
            // access granted, the activity is brought to the front and pop-ups are resumed and
            // rescheduled.
            mNotificationUtil.openNotificationSettings(this, new NotificationListenerHelper.ListenerChangeCallback() {
                @Override
                public void onNotificationChanged(boolean isNoticeOpen) {
                    if (isNoticeOpen) {
                        moveToFront();
                        mPopUpManager.setPopUpsPaused(false);
                        // If onDestroy has already cleared mUIHandler, the pop-ups are not
                        // rescheduled.
                        if (mUIHandler == null) {
                            return;
                        }
                        mUIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPopUpManager.showPopUps(MainActivity.this, mUIHandler);
                            }
                        }, 3000);
                    }
                }
            });
            mAuthorizeView.setVisibility(View.GONE);
            mPopUpManager.setPopUpsPaused(false);

            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPopUpManager.showPopUps(MainActivity.this, mUIHandler);
                }
            }, 3000);
            mDrawerLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.cloud_sync_view) {
            Intent intent = new Intent(this, CloudSyncActivity.class);
            startActivity(intent);
        } else if (id == R.id.layout_battery_optimize) {
            Intent intent = new Intent(this, BatteryOptimizeActivity.class);
            startActivity(intent);
            OldTracker.getInstance().trackClick("enter_battery_optimize");
        }
    }

    /**
     * Draws the header for the static STATUS. For bluetooth it shows the connected panel, but
     * hides battery and steps when the stored wear version number is below
     * ServerConfig.requestTimeoutMs and the stored model passes the first-model check. For
     * disconnected and cloud it shows the disconnected panel, whose text offers reconnecting when
     * a device address is stored and pairing otherwise. Cloud also shows the cloud-sync view and
     * uses a different top margin for the ball.
     */
    private void updateConnectionStatus() {
        if (STATUS == STATUS_BT_CONNECTED) {
            mConnectedView.setVisibility(View.VISIBLE);
            mDisconnectedView.setVisibility(View.GONE);
            mCouldConnectedView.setVisibility(View.GONE);
            if (CompanionSetting.getWearVersionNumber() < ServerConfig.requestTimeoutMs
                    && TicwatchModels.isTicwatch1(CompanionSetting.getWearModel())) {
                mBatteryView.setVisibility(View.GONE);
                mStepView.setVisibility(View.GONE);
            } else {
                mBatteryView.setVisibility(View.VISIBLE);
                mStepView.setVisibility(View.VISIBLE);
            }
        } else if (STATUS == STATUS_DISCONNECTED) {
            mConnectedView.setVisibility(View.GONE);
            mDisconnectedView.setVisibility(View.VISIBLE);
            mCouldConnectedView.setVisibility(View.GONE);

            TextView disconnectTitle = (TextView) findViewById(R.id.disconnect_title);
            TextView disconnectContent = (TextView) findViewById(R.id.disconnect_content);
            String address = CompanionSetting.getDeviceAddress(getBaseContext());
            if (!TextUtils.isEmpty(address)) {
                // The reconnect prompt uses the normal title size and the pairing prompt the small
                // size.
                disconnectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.main_activity_text_size_connect_state_normal));
                disconnectTitle.setText(R.string.disconnect_text);
                disconnectContent.setText(R.string.click_reconnect_text);
            } else {
                disconnectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.main_activity_text_size_connect_state_small));
                disconnectTitle.setText(R.string.btn_pair_new_device);
                disconnectContent.setText(R.string.click_connect_text);
            }
            LayoutParams layoutParams = (LayoutParams) mDisconnectedBall.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(
                    R.dimen.disconnect_ball_margin_top_normal);
            mDisconnectedBall.setLayoutParams(layoutParams);
        } else if (STATUS == STATUS_CLOUD_CONNECTED) {
            mConnectedView.setVisibility(View.GONE);
            mDisconnectedView.setVisibility(View.VISIBLE);
            mCouldConnectedView.setVisibility(View.VISIBLE);

            TextView disconnectTitle = (TextView) findViewById(R.id.disconnect_title);
            TextView disconnectContent = (TextView) findViewById(R.id.disconnect_content);
            String address =

                    CompanionSetting.getDeviceAddress(getBaseContext());
            if (!TextUtils.isEmpty(address)) {
                disconnectTitle.setText(R.string.disconnect_text);
                disconnectContent.setText(R.string.click_reconnect_text);
            } else {
                disconnectTitle.setText(R.string.btn_pair_new_device);
                disconnectContent.setText(R.string.click_connect_text);
            }
            LayoutParams layoutParams = (LayoutParams) mDisconnectedBall.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(
                    R.dimen.disconnect_ball_margin_top_cloud_sync);
            mDisconnectedBall.setLayoutParams(layoutParams);
        }
    }

    /**
     * Asks the watch for its battery level, enables app sync in the drawer and the disconnect and
     * find-watch items, and records the status before checking the notification service. UIHandler
     * calls updateConnectionStatus after this returns, so the header reflects the new STATUS.
     */
    private void handleBtConnected() {
        requestSyncBattery();
        mNavigationView.getMenu().findItem(R.id.sync_app).setEnabled(true);
        setTvBtDisClickable(true);
        STATUS = STATUS_BT_CONNECTED;
        checkNServiceStatus();
    }

    /**
     * A cloud connection only records the status and checks the notification service; the menu
     * items keep whatever state they had.
     */
    private void handleCloudConnected() {
        STATUS = STATUS_CLOUD_CONNECTED;
        checkNServiceStatus();
    }

    /**
     * A disconnection disables app sync and the menu items but does not check the notification
     * service.
     */
    private void handleDisConnected() {
        mNavigationView.getMenu().findItem(R.id.sync_app).setEnabled(false);
        setTvBtDisClickable(false);
        STATUS = STATUS_DISCONNECTED;
    }

    /**
     * When the application reports that the service is not being triggered, the unavailable dialog
     * is considered. That method returns early while NService.sBinded is true.
     */
    private void checkNServiceStatus() {
        boolean isTrigger = CompanionApplication.isTriggeringNService();
        Logger2.d(TAG, "checkNServiceStatus isTrigger = " + isTrigger
                + ", isBind = " + NService.sBinded);
        if (!isTrigger) {
            showNServiceUnavailableDialog();
        }
    }

    /**
     * The wanted state is always recorded first, so a menu built later picks it up; items that
     * already exist are updated directly.
     */
    private void setTvBtDisClickable(boolean bEnabled) {
        mDisConnectMenuItemEnable = bEnabled;
        if (mDisConnectMenuItem != null) {
            mDisConnectMenuItem.setEnabled(bEnabled);
        }
        if (mFindWatchMenuItem != null) {
            mFindWatchMenuItem.setEnabled(bEnabled);
        }
    }

    /**
     * Returns at once overseas, because mStoreItem and mTicMirrorItem are built only outside that
     * region. For partner models it hides the slogan and the referral entry, switches the store
     * title and removes the mirror entry. For other models it shows them, restores the title and
     * inserts the mirror entry before the last entry if it is missing. notifyItemChanged redraws
     * the row at that offset from the end so a changed title appears.
     */
    private void switchDevice() {
        if (AppChecker.isOverseas(this)) {
            return;
        }
        if (ModelChecker.isPartnerModel(CompanionSetting.getWearModel())) {
            mSloganBg.setVisibility(View.GONE);
            mNavigationView.getMenu().findItem(R.id.referral_bonus).setVisible(false);
            mStoreItem.titleResId = R.string.item_aimoke_store;
            mMainAdapter.notifyItemChanged(mMainAdapter.getItemCount() - 2);
            mMainAdapter.removeData(mTicMirrorItem);
        } else {
            mSloganBg.setVisibility(View.VISIBLE);
            mNavigationView.getMenu().findItem(R.id.referral_bonus).setVisible(true);
            mStoreItem.titleResId = R.string.item_wenwen_store;
            mMainAdapter.notifyItemChanged(mMainAdapter.getItemCount() - 3);
            if (!mMainAdapter.contains(mTicMirrorItem)) {
                mMainAdapter.insertData(mMainAdapter.getItemCount() - 1, mTicMirrorItem);
            }
        }
    }

    /**
     * Falls back to the waiting text when no device name is stored.
     */
    private void setDeviceName() {
        String deviceName = CompanionSetting.getDeviceName();
        if (!TextUtils.isEmpty(deviceName)) {
            mDeviceNameTv.setText(deviceName);
        } else {
            mDeviceNameTv.setText(getResources().getString(R.string.device_wait));
        }
    }

    /**
     * CLEAR_TOP with this activity's class brings the existing instance back to the front and
     * closes activities above it in its task. It runs after notification settings report that
     * access was granted.
     */
    private void moveToFront() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.sync_app) {
            AppListSyncReceiver.getInstance().requestAppList();
            item.setEnabled(false);
            Toast.makeText(this, R.string.sync_app_ing, Toast.LENGTH_SHORT).show();
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    item.setEnabled(true);
                }
            }, 10 * 1000);
            OldTracker.getInstance().trackClick("sync_app");
        } else if (id == R.id.aw_compat) {

            // While CheckAwStatusTask is still running, the entry shows a progress dialog and
            // disables itself. onPostExecute reads the disabled item as a waiting user, opens the
            // page with the fresh result and re-enables the item. Otherwise the page opens at once
            // using the last result.
            if (!mIsCheckingAwMode) {
                openAwPage();
                OldTracker.getInstance().trackClick("enter_aw_page");
            } else {
                showCheckAwProgress();
                item.setEnabled(false);
            }
            OldTracker.getInstance().trackClick("aw_mode_entry");
        } else if (id == R.id.more_setting) {
            Intent intent = new Intent(this, AdvanceSettingActivity.class);
            startActivity(intent);
            OldTracker.getInstance().trackClick("advance_setting_entry");
        } else if (id == R.id.check_update) {
            // The update check needs a network connection. The handler goes with the check, and
            // MSG_DISMISS_UPDATING_DIALOG on it closes the progress dialog opened here.
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                showUpgradingDialog();
                OtaUpdateManager.getInstance().checkUpdate(mUIHandler, true);
            } else {
                Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT)
                        .show();
            }
            OldTracker.getInstance().trackClick("check_update");
        } else if (id == R.id.call_help) {
            startHelpWeb();
            OldTracker.getInstance().trackClick("feedback_entry");
        } else if (id == R.id.referral_bonus) {
            OldTracker.getInstance().trackClick("referral_bonus_entry");
            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
            String url;
            // Overseas referral pages get only the referral code, plus a separate share link.
            // Elsewhere the page gets the wwid value and the referral code. Opening either clears
            // both red dots and saves the cleared state.
            if (AppChecker.isOverseas(this)) {
                url = "http://referral.example/referral/index_en.html"
                        + "?utm_campaign=referral&utm_medium=android&utm_source=companion_android"
                        + "&referral_code=" + mAccountSettings.getReferralCode();
                intent.putExtra("key_extra_share_url",
                        "https://share.example/pages/share-referral"
                                + "?utm_source=companion"
                                + "&referral_code=" + mAccountSettings.getReferralCode());
            }else{
                url = "http://referral.example/referral/index.html?wwid="
                        + mAccountSettings.getWwid() + "&referral_code=" + mAccountSettings.getReferralCode();
            }
            intent.putExtra("url", url);
            startActivity(intent);
            mToolBarRedPoint.setVisibility(View.GONE);
            mMenuRedPoint.setVisibility(View.GONE);
            CompanionSetting.setRedPointStatus(false);
        } else if (id == R.id.about_ticwear) {
            startActivity(new Intent(this, AboutActivity.class));
            OldTracker.getInstance().trackClick("about_ticwear_entry");
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the help URL. Overseas it picks a locale path segment, "tw" when the Taiwan locale
     * check passes and "en" otherwise. Every variant then gets versionName, versionType,
     * versionCode and the channel as query parameters. If the package lookup fails, versionName
     * stays empty and versionCode 0.
     */
    private void startHelpWeb() {
        Intent intent = new Intent(this, BrowserActivity.class);
        StringBuilder sb = new StringBuilder();
        if(AppChecker.isOverseas(this)){
            sb.append(AppChecker.isTaiwanLocale() ?
                    String.format("https://help.example/ticwatch-help2/%s/page/help-android.html", "tw")
                    : String.format("https://help.example/ticwatch-help2/%s/page/help-android.html", "en"));
        }else{
            sb.append("https://help.example/ticwatch-help2/page/help-android.html");
        }

        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        sb.append("?versionName=").append(versionName).append("&versionType=")
                .append(WatchInfoUtils.getVersionType(versionName)).append("&versionCode=")
                .append(versionCode).append("&ticwatch_channel=")
                .append(CompanionSetting.getTicwatchChannel());
        intent.putExtra("url", sb.toString());
        intent.putExtra("can_goback", true);
        intent.putExtra("key_title", getString(R.string.title_help_center));
        intent.putExtra("key_show_share", true);
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("key_head_url".equals(key)) {
            updateAvatar(mAccountSettings.getHeadUrl());
        } else if ("key_nick_name".equals(key)) {
            updateNickname();
        } else if ("key_device_id".equals(key)) {
            updateConnectionStatus();
        } else if ("bluetooth_device_name".equals(key)) {
            setDeviceName();
            update3gCenter();
            invalidateNavigationMenu();
            switchDevice();
        } else if ("wear_version_number".equals(key)) {
            updateConnectionStatus();
        } else if ("develop_mode".equals(key)) {
            invalidateNavigationMenu();
        } else if ("wear_has_nfc_feature".equals(key)) {
            updateTicpayEntry();
        }
    }

    /**
     * Any open progress dialog is dismissed first, so repeated checks never stack two dialogs. The
     * new one is indeterminate and the user can cancel it.
     */
    private void showUpgradingDialog() {
        if (mUpgradingDialog != null) {
            mUpgradingDialog.dismiss();
        }
        mUpgradingDialog = ProgressDialog.show(this, null,
                getResources().getString(R.string.ota_updating), true, true);
    }

    private void dismissUpgradingDialog() {
        if (mUpgradingDialog != null) {
            mUpgradingDialog.dismiss();
            mUpgradingDialog = null;
        }
    }

    /**
     * The request carries the stored session id, this phone's id and the stored watch id.
     * Responses with fromNetwork false are ignored, so only fresh data can log in or out. A
     * success with a result logs the account in and refreshes avatar and nickname. An expired
     * response logs out and shows a toast. Errors are ignored.
     */
    private void loadAccountInfoFromNetwork() {
        GetAccountInfoRequestBean requestBean = new GetAccountInfoRequestBean();
        requestBean.setSessionId(mAccountSettings.getAccountInfo().getSessionId());
        requestBean.setPhoneId(DeviceIdUtil.getPhoneId(this));
        requestBean.setWatchId(CompanionSetting.getWearDeviceId(this));
        AccountRequests.requestAccountInfo(this,
                requestBean, new ApiCallbacks.Callback2<LoginResponseBean>() {
            @Override
            public void onResponse(LoginResponseBean response, boolean fromNetwork) {
                if (!fromNetwork) {
                    return;
                }
                if (response.isSuccess()
                        && response.getResult() != null) {
                    AccountInfo accountInfo =
                            AccountInfo.parseFrom(response.getResult());
                    AccountUtil.login(MainActivity.this, accountInfo);
                    updateAvatar(mAccountSettings.getHeadUrl());
                    updateNickname();
                } else if (response.isExpired()) {
                    AccountUtil.logout(MainActivity.this);
                    Toast.makeText(getApplicationContext(), R.string.account_expired,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError error, boolean fromNetwork) {

            }
        });
    }

    private void updateNickname() {
        AccountInfo info = mAccountSettings.getAccountInfo();
        mAccountTv.setText(AccountUtil.getDisplayName(info));
    }

    /**
     * Loading is skipped once the activity is finishing or destroyed, since Glide.with rejects a
     * destroyed activity. A non-empty URL loads with the default head as placeholder and
     * AvatarTransformation applied. An empty or null URL shows the default head directly.
     */
    private void updateAvatar(String avatarUrl) {
        if (isFinishing() || isDestroyed() == true) {
            // Don't set avatar image
        } else {
            if (!TextUtils.isEmpty(avatarUrl)) {
                Glide.with(this).load(avatarUrl).placeholder(
                        R.drawable.ic_head_big).transform(new BitmapTransformation[]{new AvatarTransformation(this)})
                        .into(mUserPic);
            } else {
                mUserPic.setImageResource(R.drawable.ic_head_big);
            }
        }
    }

    /**
     * We don't have current status. So, get current connected nodes to init the status,
     */
    private final byte[] mLock = new byte[0];
    /**
     * Marks a pending getConnectedNodes query. The peer callbacks clear it under mLock, so a late
     * query result cannot overwrite a newer connect or disconnect event.
     */
    private volatile boolean mBegingGettingNodes = false;
    /**
     * Queries the connected nodes once after connecting. The result becomes a connection message
     * only if no peer event arrived in the meantime, the status succeeded and the handler still
     * exists. The first node decides: nearby means bluetooth, otherwise cloud, and an empty list
     * means disconnected. If a peer disconnect arrives while the query runs, it clears the flag,
     * so a result still listing the node is dropped.
     */
    private void setInitStatus() {
        Logger2.d(TAG, "setInitStatus");
        mBegingGettingNodes = true;
        WearableApi.CHANNEL_API.getConnectedNodes(mApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        synchronized (mLock) {
                            if(!mBegingGettingNodes) {
                                return;
                            }
                            if (result != null && result.getStatus().isSuccess()
                                    && mUIHandler != null) {
                                if (!result.getNodes().isEmpty()) {
                                    Logger2.logFormatted(TAG, "GetConnectedNodeResult " +
                                                    "connected, status = %s", STATUS);
                                    if (result.getNodes().get(0).isNearby()) {
                                        mUIHandler.sendEmptyMessage(MSG_BT_CONNECTED);
                                    } else {
                                        mUIHandler.sendEmptyMessage(MSG_CLOUD_CONNECTED);
                                    }
                                } else {
                                    Logger2.logFormatted(TAG, "GetConnectedNodeResult " +
                                                    "disconnected, status = %s", STATUS);
                                    mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
                                }
                            } else {
                                Logger2.d(TAG, "GetConnectedNodeResult is not success" +
                                        " or handler is null.");
                            }
                        }
                    }
                });
    }

    /**
     * Sends an empty payload on the battery path. onMessageReceived handles messages on the same
     * path and shows their payload as the battery text.
     */
    private void requestSyncBattery() {
        TransmitionClient.getInstance().sendMessage("/companion/sync_wear_battery", new
                byte[0]);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger2.d(TAG, "onConnected: " + this);
        WearableApi.CHANNEL_API.addPeerListener(mApiClient, this);
        WearableApi.MESSAGE_API.addListener(mApiClient, this);
        setDeviceName();
        setInitStatus();
        update3gCenter();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Do nothing
    }

    @Override
    public boolean canHandleDataEvent(Uri path) {
        // This class will not handle data event directly.
        return false;
    }

    @Override
    public void handleDataEvent(DataEvent event) {
        // Do nothing
    }

    @Override
    public void onPeerConnected(Node2 peer) {
        Logger2.d(TAG, "onPeerConnected " + Thread.currentThread().getName());
        synchronized (mLock) {
            mBegingGettingNodes = false;
        }
        if (peer.isNearby()) {
            mUIHandler.sendEmptyMessage(MSG_BT_CONNECTED);
        } else {
            mUIHandler.sendEmptyMessage(MSG_CLOUD_CONNECTED);
        }
    }

    @Override
    public void onPeerDisconnected(Node2 peer) {
        Logger2.d(TAG, "onPeerDisconnected");

        // The pending-query flag is cleared for the same reason as in onPeerConnected, so a stale
        // node list cannot mark the watch connected again.
        synchronized (mLock) {
            mBegingGettingNodes = false;
        }
        mUIHandler.sendEmptyMessage(MSG_DISCONNECTED);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        final String path = messageEvent.getPath();
        final String data = new String(messageEvent.getData());

        if ("/companion/sync_wear_battery".equals(path)) {
            Logger2.d(TAG, "onMessageReceived: " + path + ", data: " + data);
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBatteryTv.setText(data);
                }
            });
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed activity alive;
     * once the activity is collected, messages are dropped. Each connection message updates state
     * first and then redraws the header, because updateConnectionStatus reads STATUS.
     */
    static class UIHandler extends Handler {
        private WeakReference<MainActivity> mReference;

        public UIHandler(MainActivity activity) {
            mReference = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity ac = mReference.get();
            if (ac == null) {
                return;
            }
            Logger2.d(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case MSG_BT_CONNECTED:
                    ac.handleBtConnected();
                    ac.updateConnectionStatus();
                    break;
                case MSG_CLOUD_CONNECTED:
                    ac.handleCloudConnected();
                    ac.updateConnectionStatus();
                    break;
                case MSG_DISCONNECTED:
                    ac.handleDisConnected();
                    ac.updateConnectionStatus();
                    break;
                case MSG_UPDATE_HEADER:
                    ac.updateConnectionStatus();
                    break;
                case MSG_DISMISS_UPDATING_DIALOG:
                    ac.dismissUpgradingDialog();
                    break;
                case MSG_SHOW_BACKENDS_AD:
                    ac.showBackendAds();
                    break;
                case MSG_DISMISS_FIND_DIALOG:
                    if(ac.mFindWatchHelper != null) {
                        ac.mFindWatchHelper.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates a new indeterminate dialog that outside touches do not close. It stays up while the
     * user waits for CheckAwStatusTask, and dismissCheckAwProgress closes it.
     */
    public void showCheckAwProgress() {
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.aw_checking_message));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public void dismissCheckAwProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void openAwPage() {
        startActivity(new Intent(this, mAwMode ? AwSuccessActivity.class
                : AwWarningActivity.class));
    }

    /**
     * Hides the advanced-settings entry when developer mode is off but never shows it; the
     * developer dialog does that. The aw entry is visible only for models that pass the model
     * check outside the overseas region. The update-check entry is made visible for internal
     * builds and otherwise left as the menu resource sets it.
     */
    private void invalidateNavigationMenu() {


        boolean enabled = CompanionSetting.isDevelopMode(this);
        if (!enabled) {
            mNavigationView.getMenu().findItem(R.id.more_setting).setVisible(false);
        }

        String wearModel = CompanionSetting.getWearModel();

        boolean showAw = false;

        if (TicwatchModels.isTicwatch(wearModel)
                && !AppChecker.isOverseas(this)) {
            showAw = true;
        }
        Logger2.d(TAG, "invalidateNavigationMenu wearModel " + wearModel + ", " + showAw);
        mNavigationView.getMenu().findItem(R.id.aw_compat).setVisible(showAw);
        if (AppChecker.isInternalBuild()) {
            mNavigationView.getMenu().findItem(R.id.check_update).setVisible(true);
        }
    }

    /**
     * doInBackground returns false as soon as any package from AwDownloadActivity.getAwPackages is
     * unavailable. When all are available, or the list is empty, it returns
     * PackageUpdateService.isCompatModeEnabled().
     */
    class CheckAwStatusTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... contexts) {
            boolean availabe = true;
            PackageManager pm = contexts[0].getPackageManager();

            String[] pkgs = AwDownloadActivity.getAwPackages(contexts[0]);
            for (final String pkg : pkgs) {
                availabe = AwDownloadActivity.isAvailable(pm, pkg);
                if (!availabe) {
                    return false;

                }
            }
            return PackageUpdateService.isCompatModeEnabled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsCheckingAwMode = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissCheckAwProgress();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mIsCheckingAwMode = false;
            mAwMode = aBoolean;

            dismissCheckAwProgress();
            MenuItem item = mNavigationView.getMenu().findItem(R.id.aw_compat);
            if (!item.isEnabled()) {
                openAwPage();
                item.setEnabled(true);
            }
        }
    }

    /**
     * Returns at once while NService.sBinded is true, and does nothing while pop-ups are disabled,
     * between onStop and onStart. Without notification-listener access it shows the authorization
     * overlay and pauses other pop-ups. Otherwise it builds the confirm dialog once, reuses it on
     * later calls, and shows it if it is not already showing; other pop-ups stay paused until
     * either button resumes them.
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
                mNotificationDialog = new ConfirmDialog(this);
                Spanned title = Html.fromHtml(getString(R.string.noti_service_error_title));
                Spanned content = Html.fromHtml(getString(R.string.noti_service_unavailable_msg));
                mNotificationDialog.setContent(title, content);
                mNotificationDialog.setButtonTexts(
                        getResources().getString(R.string.dialog_optimise_cancel),
                        getResources().getString(R.string.noti_service_setting));
                mNotificationDialog.setCanceledOnTouchOutside(false);
                mNotificationDialog.setCancelable(true);
                mNotificationDialog.setConfirmDeleteListener(new ConfirmDialog.ConfirmDeleteListener() {
                    @Override
                    public void onSubmit() {
                        mNotificationDialog.dismiss();
                        showNotificationHelpPage();
                        mPopUpManager.setPopUpsPaused(false);
                    }

                    @Override
                    public void onCancel() {
                        // 取消关注页面并恢复显示其它弹窗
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

    private void showNotificationHelpPage() {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("url", "https://help.example/ticwatch-help2/page/v4/help-protection-android.html?system=android");
        intent.putExtra("can_goback", true);
        intent.putExtra("key_title", getString(R.string.title_help_center));
        startActivity(intent);
    }

    /**
     * Hides the drawer layout so the overlay is the only content. The stub is inflated on first
     * use and its button is routed to onClick; later calls just make the inflated view visible
     * again. If the stub cannot be found, nothing is shown.
     */
    private void showNotificationSettings() {
        if (mDrawerLayout != null && mDrawerLayout.getVisibility() == View.VISIBLE) {
            mDrawerLayout.setVisibility(View.GONE);
        }
        if (mAuthorizeView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.layout_guide_authorized);
            if (viewStub != null) {
                mAuthorizeView = viewStub.inflate();
                View successBtn = mAuthorizeView.findViewById(R.id.btn_authorized);
                successBtn.setOnClickListener(this);
            }
        } else {
            mAuthorizeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts on trigger broadcasts only while STATUS is bluetooth or cloud connected. Triggers that
     * arrive while disconnected, or before any state is known, are ignored.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.torsazo.companion.ACTION_TRIGGER_NSERVICE".equals(intent.getAction())) {
                Logger2.d(TAG, "onReceive STATUS = " + STATUS
                        + ", isBind = " + NService.sBinded);
                if (STATUS == STATUS_BT_CONNECTED || STATUS == STATUS_CLOUD_CONNECTED) {
                    showNServiceUnavailableDialog();
                }
            }
        }
    };

    class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (mBannerList == null || mBannerList.isEmpty()) {
                return 1;
            }
            return mBannerList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view =
                    LayoutInflater.from(MainActivity.this)
                            .inflate(R.layout.wear_main_banner_item, container, false);
            RatioImageView imageView = (RatioImageView) view.findViewById(R.id.ratio_iamge);
            // On the default page only position 0 gets the app-store click, and position 0 is the
            // only page while the list is empty.
            if (mBannerList == null || mBannerList.isEmpty()) {
                imageView.setImageResource(R.drawable.appstore_banner);
                if(position == 0) {
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BrowserActivity.startActivityForAppstore(v.getContext());
                            OldTracker.getInstance().trackClick("banner_default");
                        }
                    });
                }
            } else {
                // Each banner becomes an AdAction with target 1 and the banner link. On click,
                // AdActionRouter handles it with the banner title, and the click is tracked with
                // the banner id under the same event key that pop-up views use. A missing image
                // URL leaves the layout's own image.
                final BannerResult response = mBannerList.get(position);
                final String imageUrl = response.imageUrl;
                final String clickUrl = response.link;
                final AdAction AdAction = new AdAction();
                AdAction.target = 1;
                AdAction.link = clickUrl;
                final String title = response.title;

                if(!TextUtils.isEmpty(imageUrl)) {
                    Glide.with(MainActivity.this).load(imageUrl)
                            .placeholder(R.drawable.banner_default).into(imageView);
                }
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdActionRouter.handleAction(MainActivity.this, title, AdAction);
                        Properties properties = new Properties();
                        properties.put("banner_click_event", response.id);
                        CompanionTracker.getInstance().getBuilderFactory("companion").simple()
                                .key("banner_pop_event").extras(properties).track();
                    }
                });
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Backs the feature grid. addData notifies one insertion at the end. insertData also notifies
     * the shifted range, so rows after it rebind. removeData refreshes the whole list and leaves
     * the data as it is when the entry is absent.
     */
    class MainItemAdapter extends RecyclerView.Adapter<MainViewHolder> {
        private List<MainItemInfo> mData = new ArrayList<MainItemInfo>();
        public void setData(List<MainItemInfo> data) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        public void addData(MainItemInfo data) {
            mData.add(data);
            notifyItemInserted(mData.size() - 1);
        }

        public void insertData(int pos, MainItemInfo data) {
            mData.add(pos, data);
            notifyItemInserted(pos);
            notifyItemRangeChanged(pos, mData.size() - pos);
        }

        public void removeData(MainItemInfo data) {
            mData.remove(data);
            notifyDataSetChanged();
        }

        public boolean contains(MainItemInfo data) {
            return mData.contains(data);
        }

        @Override
        public MainViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.main_grid_item, viewGroup, false);
            MainViewHolder holder = new MainViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(MainViewHolder holder, int pos) {
            // The click listener is set again on every bind, so a recycled row always runs the
            // listener of the entry it now shows. The title is read from titleResId on each bind,
            // which is how switchDevice's title change appears.
            holder.mContainer.setOnClickListener(mData.get(pos).onClickListener);
            holder.mTitleTv.setText(getString(mData.get(pos).titleResId));
            holder.mIconIv.setImageResource(mData.get(pos).iconResId);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Holds the title, the icon and the root view that receives clicks for one grid cell.
     */
    static class MainViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        ImageView mIconIv;
        View mContainer;
        public MainViewHolder(View containerView) {
            super(containerView);
            mContainer = containerView;
            mTitleTv = (TextView) containerView.findViewById(R.id.title_tv);
            mIconIv = (ImageView) containerView.findViewById(R.id.icon_iv);
        }
    }

    /**
     * Holds one grid entry. titleResId is not final because switchDevice changes the store title
     * in place. There is no equals override, so the adapter matches entries by identity.
     */
    class MainItemInfo {
        int titleResId;
        int iconResId;
        View.OnClickListener onClickListener;
        public MainItemInfo(int titleResId, int iconResId, View.OnClickListener listener) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.onClickListener = listener;
        }
    }


}
