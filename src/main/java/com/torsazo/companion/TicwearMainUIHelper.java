/*
 * Builds the CardData entries of the app's feature list, together with the click handlers they
 * run, which open browser pages, payment, music, pairing and other screens and usually log the
 * click through OldTracker. getMainItemsData produces a fixed base of nine cards. getTicwearItems
 * then applies region, model and watch-capability rules by appending cards, inserting them at
 * fixed indices and removing them. Global settings from CompanionSetting, AppChecker and
 * AccountPrefsStore are read either when a card is built or only when it is clicked, so a card can
 * reflect settings that changed after the list was made. The remaining static helpers open single
 * pages or clear pairing state.
 */
package com.torsazo.companion;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.companion.lpa.SimOpenBaseActivity;
import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.companion.weather.WeatherLocationActivity;
import com.torsazo.feedback.ui.type.FeedSubListActivity;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.recorder.RecorderActivity;
import com.torsazo.wear.common.base.TicwatchModels;
import com.torsazo.wear.msgproxy.MessageProxyClient;
import com.torsazo.wear.util.WatchInfoUtils;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.AppContext;
import speech.sdk.WearableApi;
import speech.sdk.AccountPrefsStore;
import speech.sdk.WechatSportHelper;
import speech.sdk.CompanionTracker;
import speech.sdk.OldTracker;
import speech.sdk.ModelChecker;
import speech.sdk.DeviceBindInfo;
import speech.sdk.CardData;
import speech.sdk.AppChecker;
import speech.sdk.ActivityDataCache;

public class TicwearMainUIHelper extends TicwearUiUtils {

    /**
     * Locale segments placed in the help page path for international installs: LOCALE_TW when
     * Traditional Chinese is detected, LOCALE_EN otherwise.
     */
    private static final String LOCALE_TW = "tw";
    private static final String LOCALE_EN = "en";
    /**
     * Fixed ID that copyToWebChat puts on the clipboard and shows in its toast.
     */
    private static final String WENWEN_WECHAT_ID = "brand_official";
    /**
     * Index where getTicwearItems inserts the bus card; the bank card goes right after it at index
     * 4.
     */
    private static final int TICPAY_CARD_ENTRY_POSITION = 3;
    /**
     * Public page that copyToWeibo opens in BrowserActivity.
     */
    public static final String WEIBO_URL =
            "http://weibo.com/u/1000000000?refer_flag=1001030101_";

    /**
     * Always returns nine cards, in this order: watch faces, quick cards, a region-dependent third
     * card, music, help, notifications, app store, weather and recorder. Every handler captures
     * ctx, so that context is held for as long as the cards exist.
     */
    public static List<CardData> getMainItemsData(@NonNull final Context
            ctx, boolean showExercise) {
        List<CardData> itemList = new ArrayList<>();
        CardData watchfaceItem = new CardData(R.string.item_watchface_center,
                R.drawable.ic_list_watchface,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctx.startActivity(new Intent(ctx, NewWatchFaceActivity
                                .class));
                        OldTracker.getInstance().trackClick("watchface_entry");
                    }
                });
        //添加表盘
        itemList.add(watchfaceItem);
        //  添加快速卡片
        CardData quickcardItem = new CardData(R.string.item_glance_center,
                R.drawable.ic_list_quickcard,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctx.startActivity(new Intent(ctx, CardManageActivity
                                .class));
                        OldTracker.getInstance().trackClick("quick_card_entry");
                    }
                });
        itemList.add(quickcardItem);
        // Only the third card depends on region: domestic installs get the sport bind card and
        // international ones the data authorization card, so the count stays at nine either way.
        if(!AppChecker.isInternational(ctx)) {
            CardData wechatSport = new CardData(R.string.label_wechat_sport,
                    R.drawable.ic_list_wechat,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Binding needs a live watch connection, which is checked at click
                            // time. Without one only a toast is shown, although the click is still
                            // tracked.
                            if(TransmitionClient.getInstance().isConnected()) {
                                WechatSportHelper.startBind(ctx,
                                        getDeviceBindInfo(ctx));
                            } else {
                                Toast.makeText(ctx,R.string.connect_wear_first,Toast.LENGTH_SHORT).show();
                            }
                            OldTracker.getInstance().trackClick("wechat_sport_entry");
                        }
                    });
            itemList.add(wechatSport);
        }else {
            // International variant of the third card, which starts the authorization screen
            // through WearableUiUtils.
            CardData dataBind = new CardData(R.string.data_bind, R.drawable.ic_fitness_step,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WearableUiUtils.startAuthActivity(ctx);
                            OldTracker.getInstance().trackClick("authorization");
                        }
                    });
            itemList.add(dataBind);
        }
        CardData music = new CardData(R.string.label_music_manager,
                R.drawable.ic_list_music,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctx.startActivity(new Intent(ctx, MusicCenterActivity
                                .class));
                        OldTracker.getInstance().trackClick("music_entry");
                    }
                });
        itemList.add(music);

        CardData helpItem = new CardData(R.string.item_help_center,
                R.drawable.ic_list_help,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startHelpWeb(ctx);
                        OldTracker.getInstance().trackClick("help_entry");
                    }
                });
        itemList.add(helpItem);

        CardData noticeCenter = new CardData(R.string.item_notification_center,
                R.drawable.ic_list_notice,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctx.startActivity(new Intent(ctx, NotificationActivity
                                .class));
                        OldTracker.getInstance().trackClick("notification_entry");
                    }
                });
        itemList.add(noticeCenter);

        CardData appstoreSDK = new CardData(R.string.item_appstore,
                R.drawable.ic_list_store,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other handlers, this one uses the clicked view's context
                        // rather than the captured ctx.
                        BrowserActivity.startActivityForAppstore(v.getContext());
                        OldTracker.getInstance().trackClick("appstore_entry");
                    }
                });
        itemList.add(appstoreSDK);

        CardData weatherItem = new CardData(R.string.item_weather_center,
                R.drawable.ic_list_weather,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctx.startActivity(new Intent(ctx, WeatherLocationActivity
                                .class));
                        OldTracker.getInstance().trackClick("weather_entry");
                    }
                });
        itemList.add(weatherItem);

            CardData recorderItem = new CardData(R.string.item_recorder,
                    R.drawable.ic_list_recording,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ctx.startActivity(
                                    new Intent(ctx, RecorderActivity.class));
                            OldTracker.getInstance().trackClick("record_entry");
                        }
                    });
            itemList.add(recorderItem);

        return itemList;
    }

    /**
     * Combines the stored watch device id and this phone's stored device address for
     * WechatSportHelper.startBind; the literal 1 is passed as it stands.
     */
    private static DeviceBindInfo getDeviceBindInfo(Context context) {
        String wearDeviceId = CompanionSetting
                .getWearDeviceId(context);
        String companionDeviceId = CompanionSetting.getDeviceAddress(context);
        DeviceBindInfo deviceBindInfo = new DeviceBindInfo(wearDeviceId, companionDeviceId, 1);

        return deviceBindInfo;
    }

    /**
     * Opens the help page in BrowserActivity with the app version and channel appended as query
     * parameters.
     */
    private static void startHelpWeb(@NonNull Context ctx) {
        Intent intent = new Intent(ctx, BrowserActivity.class);
        StringBuilder helpUrl = new StringBuilder();
        // International installs get a locale segment in the path; domestic installs use the path
        // without one.
        if (AppChecker.isInternational(ctx)) {
            helpUrl.append(AppChecker.isTraditionalChinese()
                    ? String.format("https://activities.vendor.example/watch-help2/%s/page/help-android.html",
                    LOCALE_TW)
                    : String.format("https://activities.vendor.example/watch-help2/%s/page/help-android.html",
                    LOCALE_EN));
        } else {
            helpUrl.append(
                    "https://activities.vendor.example/watch-help2/page/help-android.html");
        }
        // Defaults kept when the package lookup throws: versionCode 0 and an empty versionName.
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(),
                    0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // 取不到版本信息时使用默认值
        }
        // Example: versionName "3.2.0" and versionCode 320 give
        // "...help-android.html?versionName=3.2.0&versionType=X&versionCode=320&ticwatch_channel=Y".
        // Here X comes from WatchInfoUtils.getVersionType and Y from
        // CompanionSetting.getTicwatchChannel.
        helpUrl.append("?versionName=").append(versionName).append(
                "&versionType=").append(
                WatchInfoUtils.getVersionType(versionName)).append(
                "&versionCode=")
                .append(versionCode).append("&ticwatch_channel=").append(
                CompanionSetting.getTicwatchChannel());
        // Extras handed to BrowserActivity: the page url, back navigation, the title and the share
        // option.
        intent.putExtra("url", helpUrl.toString());
        intent.putExtra("can_goback", true);
        intent.putExtra("key_title", ctx.getString(R.string.title_help_center));
        intent.putExtra("key_show_share", true);
        ctx.startActivity(intent);
    }

    /**
     * sessionId is captured when the card is built, so a later click uses that value even if the
     * stored session has changed since.
     */
    public static CardData getTicMirrorItem(@NonNull final Context ctx, final String sessionId) {
        CardData ticMirrorCard = new CardData(R.string.item_ticmirror,
                R.drawable.ic_list_mirror,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, BrowserActivity.class);
                        intent.putExtra("url",
                                "https://auto-nodejs.vendor.example/pages/setting/setting-companion?wwid_token="
                                        + sessionId);
                        ctx.startActivity(intent);
                        OldTracker.getInstance().trackClick("ticmirror_entry");
                    }
                });
        return ticMirrorCard;
    }

    public static CardData getStoreItem(@NonNull final Context ctx) {
        // The partner-model check runs twice: here for the title when the card is built, and again
        // in onClick for the URL, so the two can disagree if the stored model changes in between.
        // getTicwearItems also rewrites titleResId afterwards.
        CardData storeCard = new CardData(
                ModelChecker.isPartnerModel(CompanionSetting.getWearModel())
                        ? R.string.item_aimoke_store
                        : R.string.item_wenwen_store,
                R.drawable.ic_list_store,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, BrowserActivity.class);
                        intent.putExtra("url",
                                ModelChecker.isPartnerModel(CompanionSetting
                                        .getWearModel())
                                        ? "https://partner-store.example"
                                        : "https://store.brand.example?utm_campaign=brand&utm_medium=main_activity&utm_source=android_companion");
                        intent.putExtra("add_wwid_cookie", true);
                        ctx.startActivity(intent);
                        OldTracker.getInstance().trackClick("wenwen_store_entry");
                    }
                });
        return storeCard;
    }

    /**
     * The channel is read on every click, but sessionId is fixed when the card is built.
     */
    public static CardData get3GItem(@NonNull final Context ctx, final String sessionId) {
        CardData esimCard = new CardData(R.string.item_3g_center,
                R.drawable.ic_list_esim,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String channel = CompanionSetting.getTicwatchChannel();
                        // Three outcomes: one channel value opens SimOpenBaseActivity, a second
                        // opens a fixed page in BrowserActivity, and any other value, including
                        // null, opens the service home page with sessionId as its token.
                        if ("unicom".equals(channel)) {
                            Intent intent = new Intent(ctx,
                                    SimOpenBaseActivity.class);
                            ctx.startActivity(intent);
                        } else if ("yuanchuan".equals(channel)) {
                            Intent intent1 = new Intent(ctx,
                                    BrowserActivity.class);
                            intent1.putExtra("url",
                                    "http://activities.vendor-cn.example/watch-partner/page/my-3g.html");
                            intent1.putExtra("can_goback", true);
                            intent1.putExtra("key_title",
                                    ctx.getString(R.string.item_3g_center));
                            ctx.startActivity(intent1);
                        } else {
                            Intent intent2 = new Intent(ctx,
                                    BrowserActivity.class);
                            intent2.putExtra("url",
                                    "https://watch-service.vendor.example/home?token="
                                            + sessionId);
                            intent2.putExtra("can_goback", true);
                            intent2.putExtra("key_title",
                                    ctx.getString(R.string.item_3g_center));
                            ctx.startActivity(intent2);
                        }
                        OldTracker.getInstance().trackClick("3g_entry");
                    }
                });
        return esimCard;
    }

    /**
     * Tracks the click before opening the referral page. Both URLs carry the referral code;
     * international installs also get a separate share URL extra, while domestic URLs include the
     * wwid. The red point status is cleared only after the page has been started.
     */
    public static void showBonusInfo(@NonNull Context context) {
        OldTracker.getInstance().trackClick("referral_bonus_entry");
        Intent intent = new Intent(context, BrowserActivity.class);
        String url;
        if (AppChecker.isInternational(context)) {
            url =
                    "http://wechat-platform.vendor-cn.example/referral/index_en.html?utm_campaign=referral&utm_medium=android&utm_source=companion_android&referral_code="
                            + AccountPrefsStore.getReferralCode();
            intent.putExtra("key_extra_share_url", "https://en.brand.example/pages/share-referral?utm_source=companion&referral_code="+AccountPrefsStore.getReferralCode());
        } else {
            url = "http://wechat-platform.vendor-cn.example/referral/index.html?wwid="
                    + AccountPrefsStore.getWwid()
                    + "&referral_code="
                    + AccountPrefsStore.getReferralCode();
        }
        intent.putExtra("url", url);
        context.startActivity(intent);
        CompanionSetting.setRedPointStatus(false);
    }

    /**
     * Copies WENWEN_WECHAT_ID to the clipboard as plain text and confirms with a toast that
     * includes it.
     */
    public static void copyToWebChat(@NonNull Context context) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(WENWEN_WECHAT_ID);
        Toast.makeText(context,
                context.getString(R.string.wechat_copy_toast, WENWEN_WECHAT_ID),
                Toast.LENGTH_SHORT).show();
    }

    public static void copyToWeibo(@NonNull Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", WEIBO_URL);
        context.startActivity(intent);
        OldTracker.getInstance().trackClick("ticwear_sina_weibo");
    }

    public static void feedback(@NonNull Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, FeedSubListActivity.class);
        intent.putExtra("wwid", AccountManager.getInstance().getAccountInfo().wwid);
        intent.putExtra("type",
                "Ticwatch");
        // The intent goes through addWatchFeedbackInfo before it is started, so the feedback
        // screen receives whatever that call adds.
        addWatchFeedbackInfo(intent);
        context.startActivity(intent);
    }

    public static void openAwPage(Context context, boolean isSuccess) {
        // isSuccess picks AwSuccessActivity; otherwise AwWarningActivity is opened.
        Class<?> clazz = isSuccess ? AwSuccessActivity.class : AwWarningActivity.class;
        Intent intent = new Intent(context, clazz);
        context.startActivity(intent);
    }
    /**
     * Bank card entry. When the message proxy service is connected it opens PaymentCenterActivity
     * with page index 0; otherwise it shows a disconnected toast. Both trackers record the click
     * in either case.
     */
    public static CardData getNFCItem(@NonNull final Context ctx) {
        CardData nfcCard = new CardData(R.string.label_bank_card, R.drawable.ic_list_card, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageProxyClient.getInstance().isProxyServiceConnected()) {
                    PaymentCenterActivity.start(ctx, 0);
                } else {
                    Toast.makeText(ctx, R.string.ticpay_bluetooth_disconnected, Toast
                            .LENGTH_SHORT).show();
                }
                OldTracker.getInstance().trackClick("nfc_entry");
                CompanionTracker.getInstance().getBuilderFactory("companion").click()
                        .page("ticpay_page").button("ticpay_bankcard").track();
            }
        });
        return nfcCard;
    }
    /**
     * Bus card counterpart of getNFCItem: it passes page index 1 to PaymentCenterActivity.start
     * and reports the ticpay_buscard button.
     */
    public static CardData getNFCBusItem(@NonNull final Context ctx) {
        CardData busCard = new CardData(R.string.label_bus_card, R.drawable.ic_list_bus, new
                View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageProxyClient.getInstance().isProxyServiceConnected()) {
                    PaymentCenterActivity.start(ctx, 1);
                } else {
                    Toast.makeText(ctx, R.string.ticpay_bluetooth_disconnected, Toast
                            .LENGTH_SHORT).show();
                }
                OldTracker.getInstance().trackClick("nfc_entry");
                CompanionTracker.getInstance().getBuilderFactory("companion").click()
                        .page("ticpay_page").button("ticpay_buscard").track();
            }
        });
        return busCard;
    }
    /**
     * Clears local pairing state. It calls setNotStarted, resets and disables DATA_API for the
     * shared client, and then blanks the stored device name and address.
     */
    public static void deleteDevice(@NonNull final Context context) {
        CompanionSetting.setNotStarted(context);
        WearableApi.DATA_API.reset(TorsazoClient.getInstance());
        WearableApi.DATA_API.setEnabled(TorsazoClient.getInstance(), false);
        CompanionSetting.setDeviceName("");
        CompanionSetting.setDeviceAddress(context, "");
    }
    /**
     * Worked example for a domestic, non-partner watch with telephony and NFC, where the contains
     * checks find no match. The nine base cards plus the appended mirror and store cards make 11.
     * The 3G card inserted at 4 makes 12. Bus at 3 and bank at 4 make 14, which pushes 3G to index
     * 6. International installs get no mirror, store or payment cards.
     */
    public static List<CardData> getTicwearItems(@NonNull final
                                                 Context context) {
        List<CardData> moreItems = new ArrayList<>();
        // Exercise
        moreItems.addAll(getMainItemsData(context, ActivityDataCache
                .getInstance(AppContext.get()).hasExerciseData()));
        CardData storeItem = getStoreItem(context);
        CardData ticMirrorItem = getTicMirrorItem(context,
                AccountPrefsStore.getSessionId());
        // The mirror card is appended only for domestic, non-partner models, while the store card
        // is appended for every domestic install.
        if (!ModelChecker.isPartnerModel(CompanionSetting.getWearModel())) {
            if (!AppChecker.isInternational(context)) {
                moreItems.add(moreItems.size(), ticMirrorItem);
            }
        }
        if (!AppChecker.isInternational(context)) {
            moreItems.add(moreItems.size(), storeItem);
        }
        final boolean showLte = TicwatchModels.supportTelephony(CompanionSetting.getWearModel());
        CardData threeGItem = get3GItem(context, AccountPrefsStore.getSessionId());
        // contains compares a freshly built card through CardData.equals, so whether it is found
        // depends on how that equality is defined.
        boolean find3gItem = moreItems.contains(threeGItem);
        if (showLte && !find3gItem) {
            // Index 4 is always valid here because the list already holds at least nine cards.
            moreItems.add(4, threeGItem);
        } else if (!showLte && find3gItem) {
            moreItems.remove(threeGItem);
        }
        CardData nfcItem = getNFCItem(context);
        CardData busItem = getNFCBusItem(context);
        if (!AppChecker.isInternational(context)) {
            boolean hasNFC = CompanionSetting.getWearHasNfcFeature();
            boolean findNFC = moreItems.contains(nfcItem);
            // Bus goes in first at 3 and bank then at 4, so bank sits right after bus; every card
            // that was at index 3 or later moves down two places.
            if (hasNFC && !findNFC) {
                moreItems.add(TICPAY_CARD_ENTRY_POSITION, busItem);
                moreItems.add(TICPAY_CARD_ENTRY_POSITION
                        + 1, nfcItem);
            } else if (!hasNFC && findNFC) {
                moreItems.remove(nfcItem);
                moreItems.remove(busItem);
            }
        } else {
            // International installs drop both payment cards regardless of what the watch reports.
            moreItems.remove(nfcItem);
            moreItems.remove(busItem);
        }
        if (ModelChecker.isPartnerModel(CompanionSetting.getWearModel())) {
            // titleResId is set again here so the store card's label matches the model as read at
            // this point.
            storeItem.titleResId = R.string.item_aimoke_store;
            moreItems.remove(ticMirrorItem);
        } else {
            storeItem.titleResId = R.string.item_wenwen_store;
            if (!moreItems.contains(ticMirrorItem) && !AppChecker.isInternational
                    (context)) {
                // size() - 1 puts the mirror card just before the last card, which for domestic
                // installs is the store card.
                moreItems.add(moreItems.size() - 1, ticMirrorItem);
            }
        }
        return moreItems;
    }
}
