/*
 * Builds a fresh map from screen classes, activities and fragments alike, to fixed page-name
 * strings, and hands it to PageNameRegistry2.addPageNames once every entry is in. The map is a
 * HashMap keyed by class, so putting the same class twice would keep only the later name; each
 * class appears once here.
 */
package speech.sdk;

import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.companion.music.ui.MusicScanActivity;
import com.torsazo.companion.music.ui.SelectionActivity;
import com.torsazo.companion.ticpay.ui.AbnormalOrderActivity;
import com.torsazo.companion.ticpay.ui.BankCardInfoActivity;
import com.torsazo.companion.ticpay.ui.BankCardOperateActivity;
import com.torsazo.companion.ticpay.ui.BankSupportListActivity;
import com.torsazo.companion.ticpay.ui.BindPhoneNumberActivity;
import com.torsazo.companion.ticpay.ui.BusCardInfoActivity;
import com.torsazo.companion.ticpay.ui.BusCardOperateActivity;
import com.torsazo.companion.ticpay.ui.BusCardRechargeActivity;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.companion.ticpay.ui.TradeInfoActivity;
import com.torsazo.health.companion.HealthActivity;
import com.torsazo.health.companion.HealthCenterActivity;
import com.torsazo.health.companion.HealthHeartRateActivity;
import com.torsazo.health.companion.HealthMonthSportActivity;
import com.torsazo.health.companion.HealthSleepDetailsActivity;
import com.torsazo.health.companion.HealthSportDetailsActivity;
import com.torsazo.health.companion.HealthSportSharesActivity;

import java.util.HashMap;
import java.util.Map;

public class PageNameRegistry {

    public static void registerPages() {
        // A new map is built on each call, so this class keeps nothing from an earlier
        // registerPages call.
        Map<Class<?>, String> pages = new HashMap<>();
        // Health screens: their names use the "health_", "sleep_" and "fitness_" prefixes rather
        // than one shared prefix.
        pages.put(HealthCenterActivity.class, "health_center");
        pages.put(HealthActivity.class, "health_detail");
        pages.put(HealthHeartRateActivity.class, "health_heart_rate");
        pages.put(HealthSleepDetailsActivity.class, "sleep_detail");
        pages.put(HealthMonthSportActivity.class, "fitness_history");
        pages.put(HealthSportDetailsActivity.class, "fitness_detail");
        pages.put(HealthSportSharesActivity.class, "fitness_share");
        // Music screens take "music_"; the two list fragments get their own "music_tab_" names,
        // distinct from the music_center activity.
        pages.put(MusicCenterActivity.class, "music_center");
        pages.put(WearMusicListFragment.class, "music_tab_wear");
        pages.put(MobileMusicListFragment.class, "music_tab_mobile");
        pages.put(MusicScanActivity.class, "music_scan");
        pages.put(SelectionActivity.class, "music_selection");
        // Payment screen names are "pay_" plus the class name in snake case, keeping "_activity"
        // or "_fragment" as the suffix, e.g. TradeInfoActivity becomes pay_trade_info_activity.
        pages.put(AbnormalOrderActivity.class, "pay_abnormal_order_activity");
        pages.put(BankCardFragment.class, "pay_bank_card_fragment");
        pages.put(BankCardInfoActivity.class, "pay_bank_card_info_activity");
        pages.put(BankCardOperateActivity.class, "pay_bank_card_operate_activity");
        pages.put(BankSupportListActivity.class, "pay_bank_support_list_activity");
        pages.put(BindPhoneNumberActivity.class, "pay_bind_phone_number_activity");
        pages.put(BusCardFragment.class, "pay_bus_card_fragment");
        pages.put(BusCardInfoActivity.class, "pay_bus_card_info_activity");
        pages.put(BusCardOperateActivity.class, "pay_bus_card_operate_activity");
        pages.put(BusCardRechargeActivity.class, "pay_bus_card_recharge_activity");
        pages.put(PaymentCenterActivity.class, "pay_payment_center_activity");
        pages.put(TradeInfoActivity.class, "pay_trade_info_activity");
        // Watch screens use the "vpa_device_" prefix, for both the main watch activity and the
        // health card fragment.
        pages.put(TicwearWatchMainActivity.class,"vpa_device_watchdetail");
        pages.put(TicwearHealthCardFragment.class, "vpa_device_watchcard");

        //sleep
        pages.put(SleepDepthFragment.class, "sleep_details");
        // "sleep_details" above differs from the activity-level "sleep_detail" only by its
        // trailing s, so the two must not be confused when matching names.
        pages.put(HeartRateFragment.class, "sleep_hr");
        pages.put(SleepMorningDetailFragment.class, "sleep_morning_hr");

        // Registration happens once, after every put, so PageNameRegistry2 receives the complete
        // map in a single call.
        PageNameRegistry2.addPageNames(pages);
    }

}
