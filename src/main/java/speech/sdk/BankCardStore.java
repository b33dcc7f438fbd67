package speech.sdk;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * The bank cards kept on the phone (prefs "ticpay"): the list last shown, and the cards added
 * since then (pending until the next list is saved).
 */
public class BankCardStore {
    private static final String PREF = "ticpay";
    private static final String KEY_CARDS = "bank_cards";
    private static final String KEY_PENDING = "pending_bank_cards";

    public static void save(List<BankCard> cards) {
        put(KEY_CARDS, cards);
    }

    public static List<BankCard> load() {
        return get(KEY_CARDS);
    }

    /** Keeps an added card, in place of a kept one with the same aid. */
    public static void addCard(BankCard card) {
        List<BankCard> pending = getPending();
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).aid != null && pending.get(i).aid.equals(card.aid)) {
                pending.remove(i);
            }
        }
        pending.add(card);
        put(KEY_PENDING, pending);
    }

    public static List<BankCard> getPending() {
        return get(KEY_PENDING);
    }

    public static void clearPending() {
        SharedPrefs.removePreference(AppContext.get(), PREF, KEY_PENDING);
    }

    private static void put(String key, List<BankCard> cards) {
        SharedPrefs.putStringPreference(AppContext.get(), PREF, key, JSON.toJSONString(cards));
    }

    private static List<BankCard> get(String key) {
        String json = SharedPrefs.getStringPreference(AppContext.get(), PREF, key, null);
        List<BankCard> cards = json == null ? null : JSON.parseArray(json, BankCard.class);
        return cards != null ? cards : new ArrayList<BankCard>();
    }
}
