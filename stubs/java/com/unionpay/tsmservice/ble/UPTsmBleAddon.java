package com.unionpay.tsmservice.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;

import com.unionpay.tsmservice.ble.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.ble.data.CardTypeListItem;
import com.unionpay.tsmservice.ble.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.ble.data.SmsAuthCode;
import com.unionpay.tsmservice.ble.data.UniteAppDetail;
import com.unionpay.tsmservice.ble.data.UpdateInfo;
import com.unionpay.tsmservice.ble.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.ble.result.CheckBinCodeResult;
import com.unionpay.tsmservice.ble.result.GetActivityUniteApplyResult;
import com.unionpay.tsmservice.ble.result.GetDefaultCardResult;
import com.unionpay.tsmservice.ble.result.GetSMSAuthCodeResult;
import com.unionpay.tsmservice.ble.result.GetSupportedCardTypeListResult;
import com.unionpay.tsmservice.ble.result.GetUniteAppListResult;
import com.unionpay.tsmservice.ble.result.InitResult;
import com.unionpay.tsmservice.ble.result.UniteCardActiveResult;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the UnionPay TSM BLE SDK's addon (the app com.unionpay.tsmbleuniteservice, which
 * issues bank cards to the watch's secure element; not served by any registry). It answers each
 * call from its input and keeps in memory the cards it issued and activated:
 * - the supported banks are a fixed BIN table ({@link #BINS}); a BIN check looks the card number's
 *   first six digits up in it and refuses others (error "0010");
 * - an application issues a card app (status "03") for the checked number;
 * - an activation code is "texted": printed and kept in {@link #texted} by mpanId;
 * - activation with that code makes the card active ("01"); a wrong code is refused ("0014").
 * A call before init, or while unbound, fails with "0001".
 */
public class UPTsmBleAddon {
    public interface UPTsmConnectionListener {
        void onTsmConnected();

        void onTsmDisconnected();
    }

    /** The answer of one call: a result object, or an error code and description. */
    public interface Callback {
        void onResult(Parcelable result);

        void onError(String errorCode, String errorDesc);
    }

    /** BIN, bank, card type ("01" debit, "02" credit). */
    public static final String[][] BINS = {
            {"622588", "China Merchants Bank", "01"},
            {"439225", "China Merchants Bank", "02"},
            {"622202", "ICBC", "01"},
            {"625330", "Shanghai Pudong Development Bank", "02"},
    };

    /** The activation codes texted to the card holder, by mpanId. */
    public static final Map<String, String> texted = new ConcurrentHashMap<>();

    private static UPTsmBleAddon instance;

    private final List<UPTsmConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final List<UniteAppDetail> cards = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean connected;
    private volatile boolean initialized;

    public static synchronized UPTsmBleAddon getInstance(Context context) {
        if (instance == null) {
            instance = new UPTsmBleAddon();
        }
        return instance;
    }

    public void addConnectionListener(UPTsmConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionListener(UPTsmConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Binds the TSM service; the listeners hear of the connection once the bind completes. */
    public boolean bind() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (UPTsmConnectionListener listener : listeners) {
                    listener.onTsmConnected();
                }
            }
        });
        return true;
    }

    public void unbind() throws RemoteException {
        connected = false;
        initialized = false;
    }

    public void init(String merchantId, String appKey, Callback callback) {
        if (!connected || merchantId == null || merchantId.isEmpty() || appKey == null || appKey.isEmpty()) {
            callback.onError("0001", "not initialized");
            return;
        }
        initialized = true;
        callback.onResult(new InitResult(new UpdateInfo("00", null, null)));
    }

    public void getSupportedCardTypeList(Callback callback) {
        if (ready(callback)) {
            CardTypeListItem[] items = new CardTypeListItem[BINS.length];
            for (int i = 0; i < BINS.length; i++) {
                items[i] = new CardTypeListItem(BINS[i][1], BINS[i][2]);
            }
            callback.onResult(new GetSupportedCardTypeListResult(items));
        }
    }

    public void checkBinCode(String cardNumber, Callback callback) {
        if (ready(callback)) {
            String[] bin = bin(cardNumber);
            if (bin == null) {
                callback.onError("0010", "card not supported");
            } else {
                callback.onResult(new CheckBinCodeResult(new CheckBinCodeInfo(bin[1], bin[2],
                        "tc/" + bin[0], null)));
            }
        }
    }

    /** Issues a card app for the checked number (the user's consent screen is not shown here). */
    public void openUniteCardApplyActivityWithRiskInfo(
            OpenUniteCardApplyActivityWithRiskInfoRequestParams params, Callback callback) {
        if (ready(callback)) {
            String span = params.getSpan();
            String[] bin = bin(span);
            if (bin == null) {
                callback.onError("0010", "card not supported");
                return;
            }
            int n = cards.size() + 1;
            String suffix = span.substring(span.length() - 4);
            UniteAppDetail card = new UniteAppDetail(String.format("A0000003330101%06d", n),
                    bin[1] + ("02".equals(bin[2]) ? " credit card" : " debit card"), bin[1], bin[2],
                    "mpan-" + n, "628800000000" + suffix, span, "95555", "03");
            cards.add(card);
            callback.onResult(new GetActivityUniteApplyResult(new AppUniteApplyRecord(card, "00")));
        }
    }

    public void getSMSAuthCode(String mpanId, Callback callback) {
        if (ready(callback)) {
            if (card(mpanId) == null) {
                callback.onError("0011", "no such card");
                return;
            }
            String code = String.format("%06d", random.nextInt(1000000));
            texted.put(mpanId, code);
            com.torsazo.stubs.Outbox.send("UPTsmBleAddon: activation code for " + mpanId + " is " + code, code);
            callback.onResult(new GetSMSAuthCodeResult(new SmsAuthCode("valid for 60 seconds")));
        }
    }

    public void uniteCardActive(String mpanId, String smsAuthCode, Callback callback) {
        if (ready(callback)) {
            UniteAppDetail card = card(mpanId);
            if (card == null || smsAuthCode == null || !smsAuthCode.equals(texted.get(mpanId))) {
                callback.onError("0014", "wrong activation code");
                return;
            }
            texted.remove(mpanId);
            card.setStatus("01");
            callback.onResult(new UniteCardActiveResult("00"));
        }
    }

    public void getUniteAppList(Callback callback) {
        if (ready(callback)) {
            callback.onResult(new GetUniteAppListResult(cards.toArray(new UniteAppDetail[0])));
        }
    }

    /** The first active card is the one the watch pays with. */
    public void getDefaultCard(Callback callback) {
        if (ready(callback)) {
            String aid = null;
            for (UniteAppDetail card : cards) {
                if (aid == null && "01".equals(card.getStatus().getStatus())) {
                    aid = card.getAppID();
                }
            }
            callback.onResult(new GetDefaultCardResult(aid));
        }
    }

    public void appDelete(String mpanId, Callback callback) {
        if (ready(callback)) {
            UniteAppDetail card = card(mpanId);
            if (card == null) {
                callback.onError("0011", "no such card");
                return;
            }
            cards.remove(card);
            callback.onResult(new GetUniteAppListResult(cards.toArray(new UniteAppDetail[0])));
        }
    }

    private boolean ready(Callback callback) {
        if (!connected || !initialized) {
            callback.onError("0001", "not initialized");
            return false;
        }
        return true;
    }

    private static String[] bin(String cardNumber) {
        for (String[] bin : BINS) {
            if (cardNumber != null && cardNumber.startsWith(bin[0])) {
                return bin;
            }
        }
        return null;
    }

    private UniteAppDetail card(String mpanId) {
        for (UniteAppDetail card : cards) {
            if (card.getMPanId().equals(mpanId)) {
                return card;
            }
        }
        return null;
    }
}
