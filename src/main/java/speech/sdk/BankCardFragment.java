/*
 * Shows the user's bank cards and keeps them in step with a card service reached through
 * UPTsmBleAddon, with the watch told of the default card. On start it checks that the service app
 * is installed and then chains handler requests: 4001 returns init parameters for BankCardManager,
 * the service is bound and initialized (1000), and the card list is fetched (1032). Every reply
 * comes back as a Bundle through WeakHandler into handleResult or handleError, keyed by its
 * callback_id. A fetched list may first go through an account download or upload, which can delete
 * the listed cards one at a time (1036), before it is stored and shown. Local broadcasts about
 * added, deleted or activated cards and keyguard changes re-render the list, and the default
 * card's aid is kept in shared preferences and in BankCardManager.
 */
package speech.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.ticpay.ui.BankCardInfoActivity;
import com.torsazo.companion.ticpay.ui.BankSupportListActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.torsazo.companion.view.RoundedCornersTransformation;
import com.torsazo.log.Properties;
import com.torsazo.wear.msgproxy.MessageProxyClient;
import com.unionpay.tsmservice.ble.UPTsmBleAddon;
import com.unionpay.tsmservice.ble.data.UniteAppDetail;
import com.unionpay.tsmservice.ble.data.UpdateInfo;
import com.unionpay.tsmservice.ble.result.GetDefaultCardResult;
import com.unionpay.tsmservice.ble.result.GetUniteAppListResult;
import com.unionpay.tsmservice.ble.result.InitResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Receives request replies as the WeakHandler listener and handles clicks on the add-card row; all
 * state below is used from handler and UI callbacks.
 */
public class BankCardFragment extends CompanionBaseFragment implements View.OnClickListener, WeakHandler.MessageListener {
    private static final String TAG = "BankCardFragment";
    private static final String PREF_DEFAULT_BANK_AID = "defautl_bank_aid";
    private static final String SPDBANK_TIP = "spdbank_tip";
    /**
     * Limit checked in openAddCard against getAllCards, and passed into the limit message as its
     * number.
     */
    private static final int MAX_CARD_COUNT = 8;

    /**
     * Passes this fragment as the listener, so queued replies reach onMessage; onDestroy clears
     * its pending messages.
     */
    private final WeakHandler handler = new WeakHandler(this);

    private UPTsmBleAddon tsmAddon;
    private BankCardManager cardManager;

    private View loadingLayout;
    private View addLayout;
    private View warningLayout;
    private RecyclerView cardList;
    private CardListAdapter cardAdapter;
    private TextView titleView;
    private TextView tipsView;
    private Button actionButton;
    private boolean showHeader;
    private ChooseDialog chooseDialog;

    /**
     * Set to true only when connectTsm finds the addon already connected; onTsmConnected starts
     * init only while it is still false.
     */
    private boolean tsmConnected;
    /**
     * Makes onStart begin the init chain once per fragment instance instead of on every start.
     */
    private boolean initRequested;
    /**
     * False means the next showCards call persists the manager's cards through
     * BankCardManager.saveCards; the broadcast handlers reset it to force that.
     */
    private boolean cardsSynced;
    private CompositeSubscription subscriptions;
    /**
     * Working list from the last 1032 reply; the sync loop removes cards from it as each deletion
     * reply arrives.
     */
    private List<BankCard> cards;
    /**
     * Card whose deletion request (1036) is in flight, removed from cards when the success reply
     * comes back.
     */
    private BankCard cardToDelete;

    /**
     * Starts service init when a bind completes later, and switches to the error screen when the
     * connection drops.
     */
    private final UPTsmBleAddon.UPTsmConnectionListener tsmListener = new UPTsmBleAddon.UPTsmConnectionListener() {
        @Override
        public void onTsmConnected() {
            Logger2.debug(TAG, "TsmService connected, " + tsmConnected);
            if (!tsmConnected) {
                requestTsmInit();
            }
        }

        @Override
        public void onTsmDisconnected() {
            Logger2.debug(TAG, "TsmService disconnected.");
            // A null title makes showError use the generic system-error text; the detail string
            // only goes to analytics.
            showError(null, "TsmService disconnected.");
        }
    };

    /**
     * Handles the four local actions registered in onCreate; each branch ends by re-rendering so
     * the list follows the change.
     */
    private BroadcastReceiver cardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger2.debug(TAG, "onReceive action = " + action);
            if ("action.ADD_BANK_CARD".equals(action)) {
                String aid = intent.getStringExtra("appAid");
                String status = intent.getStringExtra("status");
                // Any status other than "01" takes the else branch, which re-renders without
                // changing the default.
                if ("01".equals(status)) {
                    // 开卡成功
                    List<BankCard> cards = cardManager.getCards();
                    if (cards != null && !cards.isEmpty()) {
                        // A single card becomes default without asking; with several, the user is
                        // asked whether the new aid should be the default.
                        if (cards.size() == 1) {
                            // 直接设置开卡后列表中此卡默认
                            setDefaultCard(cards.get(0).aid);
                        } else {
                            confirmSetDefault(aid);
                        }
                    }
                    // Resetting the flag makes showCards persist the updated card list.
                    cardsSynced = false;
                    showCards(cards);
                    cardList.scrollToPosition(0);
                } else {
                    //开卡失败 滑动到列表末尾
                    showCards((List<BankCard>) null);
                    // The last adapter item is always the add-card row, so this scrolls back to
                    // it.
                    cardList.scrollToPosition(cardAdapter.getItemCount() - 1);
                }
            } else if ("action.DELETE_BANK_CARD".equals(action)) {
                String aid = intent.getStringExtra("appAid");
                String defaultAid = SharedPrefs.getStringPreference(AppContext.getContext(), "ticpay", PREF_DEFAULT_BANK_AID, null);
                Logger2.debug(TAG, "deleted aid = " + aid + ", defaultAid = " + defaultAid);
                // The stored default aid is compared with the deleted one; only deleting the
                // default card picks a new one.
                if (aid != null && aid.equals(defaultAid)) {
                    // 删除默认卡
                    List<BankCard> cards = cardManager.getCards();
                    if (cards != null && !cards.isEmpty()) {
                        // 提示客户重新选择默认卡
                        setDefaultCard(cards.get(0).aid);
                        if (cards.size() > 1) {
                            showChooseDialog();
                        }
                    }
                }
                // Always re-renders after a deletion, whether or not the default changed.
                cardsSynced = false;
                refreshCards();
                cardList.scrollToPosition(0);
            } else if ("action.KEYGUARD_CHANGED".equals(action)) {
                // Only a keyguard that is now set triggers a refresh; clearing it leaves the
                // current screen as is.
                if (cardManager.isKeyguardSet()) {
                    cardsSynced = false;
                    refreshCards();
                }
            } else if ("action.ACTIVATE_BANK_CARD".equals(action)) {
                refreshCards();
            }
        }
    };

    @Override
    public void onMessage(Message msg) {
        // Results may arrive after the fragment has been detached or is being removed.
        if (isDetached() || isRemoving()) {
            return;
        }

        // what 0 carries a result Bundle and what 1 an error Bundle; any other value is ignored.
        switch (msg.what) {
            case 0:
                handleResult((Bundle)msg.obj);
                break;
            case 1:
                handleError((Bundle)msg.obj);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "onCreate");
        Activity activity = getActivity();
        cardManager = BankCardManager.getInstance();
        // The manager's stored cards are loaded here so showCards can fall back on them before any
        // service reply.
        cardManager.load();
        tsmAddon = UPTsmBleAddon.getInstance(activity.getApplicationContext());
        tsmAddon.addConnectionListener(tsmListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.ADD_BANK_CARD");
        filter.addAction("action.DELETE_BANK_CARD");
        filter.addAction("action.KEYGUARD_CHANGED");
        filter.addAction("action.ACTIVATE_BANK_CARD");
        // Unregistered in onDestroy with the same receiver instance.
        LocalBroadcastManager.getInstance(activity).registerReceiver(cardReceiver, filter);
        Analytics2.getInstance().logEvent(cardManager.getAccountId(), "ticpay_bank_start", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug(TAG, "onCrateView");
        return inflater.inflate(R.layout.fragment_bank_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.debug(TAG, "onViewCreated");
        loadingLayout = view.findViewById(R.id.layout_loading);
        addLayout = view.findViewById(R.id.layout_add);
        warningLayout = view.findViewById(R.id.layout_warning);
        titleView = (TextView)view.findViewById(R.id.title);
        tipsView = (TextView)view.findViewById(R.id.tips);
        actionButton = (Button)view.findViewById(R.id.action);
        cardList = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        cardList.setLayoutManager(layout);
        cardList.setHasFixedSize(true);
        cardAdapter = new CardListAdapter();
        cardList.setAdapter(cardAdapter);
        addLayout.setOnClickListener(this);
        addLayout.setVisibility(View.GONE);
        cardList.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.debug(TAG, "onStart");
        // A missing service app shows the download prompt on every start, so returning after
        // installing re-checks it.
        if (!isTsmInstalled()) {
            showDownloadPrompt();
        } else if (!initRequested) {
            hideStates();
            loadingLayout.setVisibility(View.VISIBLE);
            initRequested = true;
            requestInitParameter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "onDestroy");
        Analytics2.getInstance().logEvent(cardManager.getAccountId(), "ticpay_bank_end", null);
        // Drops queued replies so none are handled after teardown.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cardReceiver);
        if (cardManager != null) {
            cardManager.release();
        }
        try {
            if (tsmAddon != null) {
                tsmAddon.removeConnectionListener(tsmListener);
                tsmAddon.unbind();
            }
        } catch (RemoteException e) {
            Logger2.debug(TAG, "UPTsmAddon unbind error, " + e.getMessage());
        }
        if (chooseDialog != null) {
            chooseDialog.dismiss();
        }

        // Stops any account download or upload still running, so their callbacks do not touch this
        // fragment afterwards.
        if (subscriptions != null && subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
        }
    }

    /**
     * Treats the service app as installed when the package manager knows its package;
     * NameNotFoundException means absent.
     */
    private boolean isTsmInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.unionpay.tsmbleuniteservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * First step of the init chain; the reply is handled under callback id 4001 in handleResult,
     * which then calls connectTsm.
     */
    private void requestInitParameter() {
        Logger2.debug(TAG, "requestInitParameter");
        CallbackMessages.obtain(4001, handler).sendToTarget();
    }

    /**
     * When the addon is already connected, init starts at once; otherwise bind() starts the
     * connection and init waits for onTsmConnected.
     */
    private void connectTsm() {
        boolean isTsmConnected = tsmAddon.isConnected();
        Logger2.debug(TAG, "isUPTsmAddon isConnected: " + isTsmConnected);
        if (isTsmConnected) {
            tsmConnected = true;
            requestTsmInit();
        } else {
            boolean connected = tsmAddon.bind();
            Logger2.debug(TAG, "UPTsmAddon bind success = " + connected);
            // A failed bind shows the permission message, but only while the fragment is attached
            // so getString can run.
            if (!connected && isAdded()) {
                showError(getString(R.string.ticpay_set_union_app_permission), null);
            }
        }
    }

    /**
     * Reply id 1000 is handled in handleResult, which checks the update type and then requests the
     * card list.
     */
    private void requestTsmInit() {
        CallbackMessages.obtain(1000, handler).sendToTarget();
    }

    /**
     * Reply id 1032 carries the card list that handleResult turns into BankCard objects.
     */
    private void requestCardList() {
        CallbackMessages.obtain(1032, handler).sendToTarget();
    }

    /**
     * Picks the default card once the card list is in the manager, then re-renders in every case.
     */
    private void loadDefaultCard() {
        String aid = SharedPrefs.getStringPreference(AppContext.getContext(), "ticpay", PREF_DEFAULT_BANK_AID, null);
        Logger2.debug(TAG, "get default card aid = " + aid);
        // A stored aid is applied to the manager only; it is not written back to preferences or
        // sent to the watch again.
        if (!TextUtils.isEmpty(aid)) {
            cardManager.setDefaultAid(aid);
        } else {
            List<BankCard> cards = cardManager.getCards();
            if (cards != null && !cards.isEmpty()) {
                setDefaultCard(cards.get(0).aid);
                // With no stored default, the first card is made default, and the user is offered
                // a choice only when there are several cards and a keyguard is set.
                if (cards.size() > 1 && cardManager.isKeyguardSet()) {
                    showChooseDialog();
                }
            }
        }
        refreshCards();
    }

    /**
     * Does nothing for a null or empty aid; otherwise updates preferences, the manager and the
     * watch, in that order.
     */
    private void setDefaultCard(String aid) {
        if (TextUtils.isEmpty(aid)) {
            return;
        }

        Logger2.debug(TAG, "set default card aid = " + aid);
        SharedPrefs.putStringPreference(AppContext.getContext(), "ticpay", PREF_DEFAULT_BANK_AID, aid);
        cardManager.setDefaultAid(aid);
        // The aid goes to the watch as bytes in the platform default charset on the "/ticpay/bank"
        // path.
        MessageProxyClient.getInstance().sendMessage("/ticpay/bank", aid.getBytes());
    }

    /**
     * The card's mpanId travels in the message's data bundle; the reply comes back under callback
     * id 1036.
     */
    private void deleteCard(BankCard card) {
        Logger2.debugFormat(TAG, "deleteCard mpanId = %s", card.mpanId);
        Message msg = CallbackMessages.obtain(1036, handler);
        Bundle bundle = new Bundle();
        bundle.putString("mpanId", card.mpanId);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * After a failed download, the fetched list is still stored and shown as if no sync had been
     * needed.
     */
    private void onSyncError(Throwable error) {
        Logger2.debug(TAG, "sync account error", error);
        applyCardList(cards);
    }

    /**
     * Decides from the download result whether to run the deletion loop or schedule an upload.
     */
    private void onSyncResult(AccountSyncResult result) {
        Logger2.debugFormat(TAG, "sync account result %s", result);
        // success starts true, so only a successful result that is not up to date takes the upload
        // branch; any other result leads into syncNextCard.
        boolean success = true;
        if (result.isSuccess()) {
            AccountSyncPrefs.setDownloadPending(AppContext.getContext(), false);
            success = result.isUpToDate();
        }
        AccountSyncPrefs.setSynced(AppContext.getContext(), success);
        // The synced flag is stored before branching, so both branches see the same saved state.
        if (success) {
            syncNextCard();
        } else {
            uploadAccount();
            applyCardList(cards);
        }
    }

    /**
     * Marks the upload as pending before starting it; onUploadResult clears the mark only on
     * success, so a failed upload stays pending.
     */
    private void uploadAccount() {
        // schedule upload
        AccountSyncPrefs.setUploadPending(AppContext.getContext(), true);

        addSubscription(AccountSyncPrefs.uploadAccount(AppContext.getContext(),
                new Action1() {
                    @Override
                    public void call(Object result) {
                        onResult((AccountSyncResult) result);
                    }

                    public void onResult(AccountSyncResult result) {
                        onUploadResult(result);
                    }
                },
                new Action1() {
                    @Override
                    public void call(Object error) {
                        onError((Throwable) error);
                    }

                    public void onError(Throwable t) {
                        onUploadError(t);
                    }
                }
        ));
    }

    /**
     * Only a successful result clears the pending flag; failures just log.
     */
    private void onUploadResult(AccountSyncResult result) {
        Logger2.debugFormat(TAG, "upload account result: %s", result);
        if (result.isSuccess()) {
            AccountSyncPrefs.setUploadPending(AppContext.getContext(), false);
        }
    }

    /**
     * Upload errors are only logged; the pending flag set in uploadAccount remains.
     */
    private void onUploadError(Throwable error) {
        Logger2.debug(TAG, "upload account error:", error);
        error.printStackTrace();
    }

    /**
     * Deletes the cards in the working list one per round trip: each 1036 success reply removes
     * the card and calls back here. Example: with two cards, two deletion requests go out in turn,
     * then the empty list clears sync state, starts an upload and re-renders.
     */
    private void syncNextCard() {
        if (cards.isEmpty()) {
            // sync done
            AccountSyncPrefs.clearSyncState(AppContext.getContext());
            uploadAccount();
            refreshCards();
        } else {
            // The head of the list is remembered so the 1036 reply knows which card to remove.
            cardToDelete = cards.get(0);
            deleteCard(cardToDelete);
        }
    }

    /**
     * A null list only re-renders the manager's cards; a real list replaces the manager's cards,
     * is saved, and then the default is chosen, which also re-renders.
     */
    private void applyCardList(List<BankCard> cards) {
        if (cards == null) {
            refreshCards();
        } else {
            cardManager.setCards(cards);
            BankCardStore.save(cards);
            loadDefaultCard();
        }
    }

    /**
     * Created lazily and reused, so onDestroy can unsubscribe every download and upload started
     * here at once.
     */
    private void addSubscription(Subscription s) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(s);
    }

    /**
     * Routes each reply by its callback_id; most branches either queue the next request or end by
     * re-rendering.
     */
    private void handleResult(Bundle result) {
        int type = result.getInt("callback_id");
        Logger2.debug(TAG, "onResult callbackId = " + type);
        if (type == 1000) {
            InitResult initResult = (InitResult)result.get("result");
            if (initResult != null) {
                UpdateInfo updateInfo = initResult.getUpdateInfo();
                Logger2.debugFormat(TAG, "update type: %s, update download url: %s, update desc: %s",
                        updateInfo.getType(), updateInfo.getDownloadUrl(), updateInfo.getDesc());
                // Update type "02" shows the updating message and stops the chain; "01" only logs
                // the download URL and carries on to the card list.
                if ("02".equals(initResult.getUpdateInfo().getType())) {
                    showError(getString(R.string.ticpay_union_app_updating), null);
                    return;
                } else if ("01".equals(initResult.getUpdateInfo().getType())) {
                    Logger2.debug(TAG, "upgrade url: " + initResult.getUpdateInfo().getDownloadUrl());
                }
                requestCardList();
            } else {
                showError(null, null);
            }
        } else if (type == 1032) {
            // A missing result or an empty app list falls through to the final else, which just
            // re-renders the stored cards.
            GetUniteAppListResult getUniteAppListResult = (GetUniteAppListResult)result.get("result");
            UniteAppDetail[] appDetail = null;
            if (getUniteAppListResult != null) {
                appDetail = getUniteAppListResult.getAppList();
            }
            // Each UniteAppDetail is copied field by field into a BankCard, with status taken from
            // its status object.
            if (appDetail != null && appDetail.length > 0) {
                List<BankCard> cards = new ArrayList<>();
                for (UniteAppDetail detail : appDetail) {
                    Logger2.debug(TAG, describeDetail(detail));
                    BankCard card = new BankCard();
                    card.aid = detail.getAppID();
                    card.name = detail.getAppName();
                    card.mpanId = detail.getMPanId();
                    card.cardType = detail.getCardType();
                    card.status = detail.getStatus().getStatus();
                    card.pan = detail.getMPan();
                    card.iconUrl = detail.getAppIcon();
                    card.callCenterNumber = detail.getCallCenterNumber();
                    card.providerName = detail.getAppProviderName();
                    card.span = detail.getSPan();
                    cards.add(card);
                }
                // Stored in the field so the sync loop can remove cards from this same list.
                this.cards = cards;
                // An empty list clears sync state; otherwise a pending download is checked before
                // a pending upload, and with neither the list is stored and shown directly.
                if (cards.isEmpty()) {
                    AccountSyncPrefs.clearSyncState(AppContext.getContext());
                    applyCardList(cards);
                } else if (AccountSyncPrefs.needsDownload(AppContext.getContext())) {
                    // download
                    addSubscription(AccountSyncPrefs.downloadAccount(AppContext.getContext(),
                            new Action1() {
                                @Override
                                public void call(Object result) {
                                    onResult((AccountSyncResult) result);
                                }

                                public void onResult(AccountSyncResult result) {
                                    onSyncResult(result);
                                }
                            },
                            new Action1() {
                                @Override
                                public void call(Object error) {
                                    onError((Throwable) error);
                                }

                                public void onError(Throwable t) {
                                    onSyncError(t);
                                }
                            }));
                } else if (AccountSyncPrefs.needsUpload(AppContext.getContext())) {
                    // A pending upload skips the download and goes straight into the deletion
                    // loop.
                    syncNextCard();
                } else {
                    applyCardList(cards);
                }
            } else {
                refreshCards();
            }
        } else if (type == 1015) {
            // A non-empty default aid from the service updates only the manager, not preferences
            // or the watch.
            GetDefaultCardResult getDefaultCardResult = (GetDefaultCardResult)result.get("result");
            String defaultCard = null;
            if (getDefaultCardResult != null) {
                defaultCard = getDefaultCardResult.getDefaultCard();
            }
            Logger2.debug(TAG, "defaultCard: " + defaultCard);
            if (!TextUtils.isEmpty(defaultCard)) {
                cardManager.setDefaultAid(defaultCard);
            }

            refreshCards();
        } else if (type == 4001) {
            // Expects four fields joined by "~@"; any other count, or no bytes, shows the
            // device-info error.
            byte[] data = result.getByteArray("param");
            boolean failed = true;
            if (data != null) {
                // Decoded with the platform default charset.
                String str = new String(data);
                Logger2.debug(TAG, "data: " + str);
                String[] array = str.split("~@");
                if (array.length == 4) {
                    // Keeps the first field without its first six and last four characters, so the
                    // field must be at least ten characters long; for example a 14-character field
                    // leaves its middle 4.
                    cardManager.setMerchantId(array[0].substring(6, array[0].length() - 4));
                    cardManager.setAppKey(array[1]);
                    cardManager.setDebug(Boolean.parseBoolean(array[2]));
                    cardManager.setSpdEnabled(Boolean.parseBoolean(array[3]));
                    failed = false;
                    Logger2.debug(TAG, "begin to init uptsm.");
                    connectTsm();
                }
            }
            if (failed) {
                showError(getString(R.string.ticpay_device_info_not_exists), null);
            }
        } else if (type == 1036) {
            // On a successful deletion the card leaves the working list before the loop moves to
            // the next one.
            if (cardToDelete != null) {
                Logger2.debugFormat(TAG, "delete card success %s", cardToDelete.mpanId);
                cards.remove(cardToDelete);
            }
            syncNextCard();
        }
    }

    /**
     * Any failed request except 1015 replaces the screen with the error state, which also ends an
     * init chain or deletion loop at that step.
     */
    private void handleError(Bundle error) {
        String errorCode = error.getString("errorCode");
        String errorDesc = error.getString("errorDesc");
        int type = error.getInt("callback_id");
        Logger2.debug(TAG, "errorCode: " + errorCode + ", errorDesc: " + errorDesc + ", callbackId: " + type);
        if (type == 1015) {
            // a failed default card request still shows the known cards
            refreshCards();
        } else {
            // The code and description are joined with ":" and used only as the analytics detail;
            // the user sees the generic error title.
            showError(null, errorCode + ":" + errorDesc);
        }
    }

    /**
     * Builds a multi-line dump of every UniteAppDetail field for the debug log.
     */
    private String describeDetail(UniteAppDetail detail) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        buffer.append("\n apkIcon=").append(detail.getApkIcon());
        buffer.append("\n apkDownloadUrl=").append(detail.getApkDownloadUrl());
        buffer.append("\n apkName=").append(detail.getApkName());
        buffer.append("\n apkPackageName=").append(detail.getApkPackageName());
        buffer.append("\n apkSign=").append(detail.getApkSign());
        buffer.append("\n appIcon=").append(detail.getAppIcon());
        buffer.append("\n appId=").append(detail.getAppID());
        buffer.append("\n appProviderName=").append(detail.getAppProviderName());
        buffer.append("\n callCenterNumer=").append(detail.getCallCenterNumber());
        buffer.append("\n cardType=").append(detail.getCardType());
        buffer.append("\n email=").append(detail.getEmail());
        buffer.append("\n MPan=").append(detail.getMPan());
        buffer.append("\n MPanId=").append(detail.getMPanId());
        buffer.append("\n Span=").append(detail.getSPan());
        buffer.append("\n website=").append(detail.getWebsite());
        buffer.append("\n status=").append(detail.getStatus().getStatus());
        buffer.append("\n]");
        return buffer.toString();
    }

    /**
     * Re-renders from the manager's current cards, since showCards treats null as "use the stored
     * list".
     */
    private void refreshCards() {
        showCards((List<BankCard>)null);
    }

    /**
     * Chooses between the card list, the keyguard prompt and the empty add state, then persists
     * the cards once after each reset of cardsSynced.
     */
    private void showCards(List<BankCard> cards) {
        // An empty list passed in is also replaced by the manager's cards.
        if (cards == null || cards.isEmpty()) {
            cards = cardManager.getCards();
        }
        if (cards != null && !cards.isEmpty()) {
            if (cardManager.isKeyguardSet()) {
                // showHeader must be set before setCards, because the adapter reads it for its
                // item count and view types during notifyDataSetChanged.
                showHeader = cards.size() > 1;
                if (cards.size() == 1) {
                    // A single card is flagged default purely from its own status being "01", not
                    // from the stored default aid.
                    cards.get(0).isDefault = "01".equals(cards.get(0).status);
                }
                // The tip shows only while its preference is still true, which is its default;
                // tapping the tip's button sets it false.
                if (SharedPrefs.getBooleanPreference(getActivity(), "ticpay", SPDBANK_TIP, true) && hasSpdBank(cards)) {
                    showSpdTip();
                }
                cardAdapter.setCards(cards);
                showCardGrid();
                Analytics2.getInstance().logEvent(cardManager.getAccountId(), "ticpay_bank_page_card_list", null);
            } else {
                showKeyguardPrompt();
            }
        } else {
            hideStates();
            addLayout.setVisibility(View.VISIBLE);
        }

        // This runs on every path, including the keyguard prompt and the empty state.
        if (!cardsSynced) {
            cardsSynced = true;
            BankCardManager.clearPending();
            BankCardManager.saveCards(cardManager.getCards());
        }
    }

    /**
     * Stays up until dismissed; only the action button records that the tip was seen.
     */
    private void showSpdTip() {
        Snackbar snackbar = Snackbar.make(cardList, R.string.spd_bank_tip, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.btn_i_known, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefs.putBooleanPreference(getActivity(), "ticpay", SPDBANK_TIP, false);
            }
        });
        snackbar.show();
    }

    /**
     * Matches a card of type "02" whose provider name contains either of the two name fragments;
     * cards without a provider name are skipped.
     */
    private boolean hasSpdBank(List<BankCard> cards) {
        for (BankCard card : cards) {
            if (card.providerName != null && "02".equals(card.cardType)) {
                if (card.providerName.contains("浦发") || card.providerName.contains("浦东发展")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cancel only closes the dialog; confirming stores the aid as default and re-renders.
     */
    private void confirmSetDefault(final String aid) {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage((CharSequence) getResources().getString(R.string.ticpay_set_as_default_bank_card));
        dialog.setButtons(getResources().getString(R.string.cancel), getResources().getString(R.string.ticpay_ok));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                setDefaultCard(aid);
                refreshCards();
            }
        });
        dialog.show();
    }

    /**
     * Hides all four content states so each show method can then reveal exactly one.
     */
    private void hideStates() {
        loadingLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        cardList.setVisibility(View.GONE);
        warningLayout.setVisibility(View.GONE);
    }

    /**
     * Skips everything when detached, since getString and the views need an attached fragment.
     */
    private void showError(String text, String detail) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        hideStates();
        warningLayout.setVisibility(View.VISIBLE);
        // A null or empty title falls back to the system-error string formatted with two empty
        // arguments.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.ticpay_system_error, "", "");
        }
        titleView.setText(text);
        tipsView.setText("");
        actionButton.setText(R.string.title_help_center);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.putExtra("url", "http://activities.companion.example/watch-help2/page/v4/help-ticpay.html#TicPay");
                intent.putExtra("can_goback", true);
                intent.putExtra("key_title", getString(R.string.title_help_center));
                startActivity(intent);
            }
        });
        Properties analyticsProps = new Properties();
        // Analytics gets the detail when one is given, otherwise the title shown.
        analyticsProps.put("error_message", !TextUtils.isEmpty(detail) ? detail : text);
        Analytics2.getInstance().logEvent(cardManager.getAccountId(), "ticpay_bank_error_card_list", analyticsProps);
    }

    private void showCardGrid() {
        hideStates();
        cardList.setVisibility(View.VISIBLE);
    }

    /**
     * The button opens the download page in whatever app handles the view intent, and logs the
     * click.
     */
    private void showDownloadPrompt() {
        hideStates();
        warningLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.ticpay_union_app_not_install);
        tipsView.setText(R.string.ticpay_union_app_install_tip);
        actionButton.setText(R.string.ticpay_download_union_app);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse("http://downloads.companion.example/api/qrdownload/union_pay"));
                startActivity(it);
                Analytics2.getInstance().logClick(cardManager.getAccountId(), "ticpay_bank_download_union_app", null);
            }
        });
        Analytics2.getInstance().logEvent(cardManager.getAccountId(), "ticpay_bank_page_download_union_app", null);
    }

    /**
     * The button asks the watch to open its keyguard settings; it does not change the screen here,
     * which updates when the keyguard-changed broadcast arrives.
     */
    private void showKeyguardPrompt() {
        hideStates();
        warningLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.ticpay_set_watch_keyguard_title);
        tipsView.setText(R.string.ticpay_set_watch_keyguard_tips);
        actionButton.setText(R.string.ticpay_set_watch_keyguard_title);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the keyguard settings on the watch
                MessageProxyClient.getInstance().sendMessage("/ticpay/open_keyguard_setting");
                Analytics2.getInstance().logClick(cardManager.getAccountId(), "ticpay_bank_set_password_list", null);
            }
        });
        Analytics2.getInstance().logEvent(cardManager.getAccountId(), "ticpay_bank_page_need_password_list", null);
    }

    /**
     * The dialog is created once and reused, but its items are reloaded and its listener replaced
     * on every call.
     */
    private void showChooseDialog() {
        if (chooseDialog == null) {
            chooseDialog = new ChooseDialog<>(getActivity(), R.style.ChooseDialogStyle);
        }
        // The sortable cards are sorted in place by BankCard's natural order before being handed
        // to the dialog.
        List<BankCard> cards = cardManager.getSortableCards();
        Collections.sort(cards);
        chooseDialog.setItems(cards);
        // Picking a card makes it the default, updating preferences, manager and watch, and then
        // re-renders.
        chooseDialog.setListener(new ChooseDialog.ChooseListener<BankCard>() {
            @Override
            public void onChosen(BankCard selected, BankCard previous) {
                setDefaultCard(selected.aid);
                refreshCards();
            }
        });
        chooseDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_add) {
            openAddCard();
        }
    }

    /**
     * Opens the supported-bank list while fewer than MAX_CARD_COUNT cards exist; at 8 or more it
     * shows the limit message instead.
     */
    private void openAddCard() {
        // Counts getAllCards, not the getCards list the screen shows.
        if (cardManager.getAllCards().size() < MAX_CARD_COUNT) {
            startActivity(new Intent(getActivity(), BankSupportListActivity.class));
            Analytics2.getInstance().logClick(BankCardManager.getInstance().getAccountId(), "ticpay_bank_add_card", null);
        } else {
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setMessage((CharSequence) getString(R.string.ticpay_card_count_exceed_limit, MAX_CARD_COUNT));
            // The first button label is a single space, so the dialog offers only the acknowledge
            // button with text.
            dialog.setButtons(" ", getString(R.string.btn_i_known));
            dialog.show();
        }
    }

    /**
     * Lays out an optional header row, the sorted cards, and an add-card row that is always last.
     */
    class CardListAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private final List<BankCard> cards = new ArrayList<>();

        public CardListAdapter() {
            Collections.sort(cards);
        }

        /**
         * A null list is ignored and the previous cards stay; otherwise the cards are copied in,
         * sorted and the whole list redrawn.
         */
        public void setCards(List<BankCard> list) {
            if (list != null) {
                synchronized (cards) {
                    cards.clear();
                    cards.addAll(list);
                }

                // Sorting after the copy keeps the order independent of the order in the caller's
                // list.
                Collections.sort(cards);
                notifyDataSetChanged();
            }
        }

        /**
         * View type 1 is the default-card header, 3 the add row, and 2 a card row.
         */
        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = viewType == 1 ? R.layout.layout_default_card
                    : viewType == 3 ? R.layout.row_bank_card_add : R.layout.row_bank_card;
            View view = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
            return new CardViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            // Each view type binds only the holder fields it owns, since the others stay null for
            // that type.
            int type = getItemViewType(position);
            if (type == 1) {
                String header = cardManager.getHeaderText();
                if (!TextUtils.isEmpty(header)) {
                    holder.cardNumberView.setText(header);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChooseDialog();
                    }
                });
            } else if (type == 3) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddCard();
                    }
                });
            } else {
                // Transition names are made unique per position and passed on as extras, so
                // BankCardInfoActivity can match the shared views.
                String previewName = "pv" + position;
                String shadowName = "shadow" + position;
                String statusName = "status"+ position;
                String numberName = "num" + position;
                ViewCompat.setTransitionName(holder.previewView, previewName);
                ViewCompat.setTransitionName(holder.shadowView, shadowName);
                ViewCompat.setTransitionName(holder.statusView, statusName);
                ViewCompat.setTransitionName(holder.numberView, numberName);

                // Card rows start after the header, so with a header position 1 maps to card 0.
                final BankCard card = cards.get(position - headerCount());
                if (card.isDefault) {
                    holder.statusView.setText(R.string.ticpay_default_card);
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    String status = BankCardUtils.getStatusText(card.status);
                    if (TextUtils.isEmpty(status)) {
                        holder.statusView.setVisibility(View.GONE);
                    } else {
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(status);
                    }
                }
                holder.numberView.setText(card.getDisplayNumber());

                // The activity is captured at bind time; the click does nothing if the fragment
                // had no activity then.
                final Activity activity = getActivity();
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity == null) {
                            return;
                        }

                        Intent intent = new Intent(activity, BankCardInfoActivity.class);
                        intent.putExtra("appAid", card.aid);
                        intent.putExtra("image", previewName);
                        intent.putExtra("shadow", shadowName);
                        intent.putExtra("text1", statusName);
                        intent.putExtra("text2", numberName);
                        Pair<View, String> image = new Pair<View, String>(holder.previewView, previewName);
                        Pair<View, String> shadow = new Pair<View, String>(holder.shadowView, shadowName);
                        Pair<View, String> status = new Pair<View, String>(holder.statusView, statusName);
                        Pair<View, String> number = new Pair<View, String>(holder.numberView, numberName);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, image, shadow, status, number);
                        startActivity(intent, options.toBundle());
                    }
                });

                // Loads the card icon with a placeholder and rounded corners sized from the
                // preview corner dimension.
                Glide.with(activity).load(card.iconUrl).placeholder(R.drawable.bank_card_empty).bitmapTransform(new Transformation[]{
                        new RoundedCornersTransformation(activity, getResources().getDimensionPixelSize(R.dimen.bank_card_preview_corner), 0)
                }).into(holder.previewView);
            }
        }

        @Override
        public int getItemCount() {
            // Adds the optional header and the add row. Example: 3 cards with a header gives 5
            // items; 1 card without a header gives 2.
            return cards.size() + headerCount() + 1;
        }

        private int headerCount() {
            return showHeader ? 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The header test comes first, so with a header position 0 is never the add row.
            // Example: 3 cards with header give types 1,2,2,2,3; with no cards and no header the
            // only item is type 3.
            return position == 0 && showHeader ? 1 : position == getItemCount() - 1 ? 3 : 2;
        }
    }

    /**
     * Fields are filled only for view types 1 and 2; the add row binds none and uses only
     * itemView.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        private ImageView previewView;
        private TextView cardNumberView;
        private ImageView shadowView;
        private TextView numberView;
        private TextView statusView;

        CardViewHolder(View view, int viewType) {
            super(view);
            if (viewType == 1) {
                cardNumberView = (TextView)view.findViewById(R.id.card_number);
            } else if (viewType == 2) {
                previewView = (ImageView)view.findViewById(R.id.preview);
                shadowView = (ImageView) view.findViewById(R.id.shadow);
                numberView = (TextView) view.findViewById(R.id.number);
                statusView = (TextView) view.findViewById(R.id.status);
            }
        }
    }
}
