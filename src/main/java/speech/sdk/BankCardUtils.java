package speech.sdk;

import com.torsazo.companion.R;

/**
 * Helpers of the bank-card screens: card number check, bank names and card status texts.
 */
public class BankCardUtils {
    /** Bank card numbers have 16 to 19 digits. */
    public static boolean isValidCardNumber(String number) {
        return number != null && number.matches("\\d{16,19}");
    }

    /**
     * The bank's name without the card kind, so that a bank's debit and credit entries name the
     * same bank: "ICBC debit card" and "ICBC credit card" both give "ICBC".
     */
    public static String normalizeBankName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("(?i)(信用卡|借记卡|储蓄卡|\\s*(credit|debit) card)$", "").trim();
    }

    /** The text shown for a card's status: "01" active, "03" not yet activated; else none. */
    public static String getStatusText(String status) {
        if ("01".equals(status)) {
            return AppContext.get().getString(R.string.ticpay_card_status_active);
        } else if ("03".equals(status)) {
            return AppContext.get().getString(R.string.ticpay_card_status_inactive);
        }
        return null;
    }
}
