package speech.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torsazo.wear.msgproxy.MessageProxyClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The bank cards on the watch as the phone knows them, the default card, the watch's keyguard
 * and the TSM parameters that the watch hands over (merchant id, app key, debug and Spd flags).
 * While loaded it listens for the watch's keyguard answer on /ticpay/has_keyguard (payload 1: a
 * keyguard is set) and announces each answer as the local broadcast action.KEYGUARD_CHANGED.
 */
public class BankCardManager implements MessageProxyClient.MessageListener {
    private static final String PATH_HAS_KEYGUARD = "/ticpay/has_keyguard";
    private static BankCardManager instance;

    private final List<BankCard> cards = new ArrayList<>();
    private volatile boolean keyguardSet;
    private String defaultAid;
    private String merchantId;
    private String appKey;
    private boolean debug;
    private boolean spdEnabled;

    public static synchronized BankCardManager getInstance() {
        if (instance == null) {
            instance = new BankCardManager();
        }
        return instance;
    }

    /** Stores the list that was shown, and drops the cards that were pending until it. */
    public static void saveCards(List<BankCard> cards) {
        BankCardStore.save(cards);
    }

    public static void clearPending() {
        BankCardStore.clearPending();
    }

    /** Takes the kept cards and asks the watch whether it has a keyguard. */
    public void load() {
        synchronized (cards) {
            cards.clear();
            cards.addAll(BankCardStore.load());
        }
        MessageProxyClient.getInstance().removeListener(this);
        MessageProxyClient.getInstance().addListener(this);
        MessageProxyClient.getInstance().sendMessage(PATH_HAS_KEYGUARD, new byte[]{1});
    }

    public void release() {
        MessageProxyClient.getInstance().removeListener(this);
    }

    @Override
    public void onMessageReceived(String nodeId, String path, byte[] data) {
        if (PATH_HAS_KEYGUARD.equals(path)) {
            keyguardSet = data != null && data.length > 0 && data[0] == 1;
            LocalBroadcastManager.getInstance(AppContext.get())
                    .sendBroadcast(new Intent("action.KEYGUARD_CHANGED"));
        }
    }

    public boolean isKeyguardSet() {
        return keyguardSet;
    }

    public boolean hasKeyguard() {
        return keyguardSet;
    }

    public String getAccountId() {
        return AccountPrefsStore.getAccountId();
    }

    public String getAnalyticsId() {
        return getAccountId();
    }

    /** The cards, each marked whether it is the default one. */
    public List<BankCard> getCards() {
        synchronized (cards) {
            for (BankCard card : cards) {
                card.isDefault = card.aid != null && card.aid.equals(defaultAid);
            }
            return new ArrayList<>(cards);
        }
    }

    public List<BankCard> getSortableCards() {
        return getCards();
    }

    /** The cards with those still being added, which count against the limit. */
    public List<BankCard> getAllCards() {
        List<BankCard> all = getCards();
        for (BankCard pending : BankCardStore.getPending()) {
            if (getCard(pending.aid) == null) {
                all.add(pending);
            }
        }
        return all;
    }

    public void setCards(List<BankCard> list) {
        synchronized (cards) {
            cards.clear();
            cards.addAll(list);
        }
    }

    public BankCard getCard(String aid) {
        synchronized (cards) {
            for (BankCard card : cards) {
                if (card.aid != null && card.aid.equals(aid)) {
                    return card;
                }
            }
        }
        return null;
    }

    /** Keeps an added card, in place of a card with the same aid. */
    public void saveCard(BankCard card) {
        synchronized (cards) {
            cards.remove(getCard(card.aid));
            cards.add(card);
        }
    }

    public void setDefaultAid(String aid) {
        defaultAid = aid;
    }

    /** The default card as the list's header shows it, or null. */
    public String getHeaderText() {
        BankCard card = getCard(defaultAid);
        return card != null ? card.toString() : null;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setSpdEnabled(boolean spdEnabled) {
        this.spdEnabled = spdEnabled;
    }
}
