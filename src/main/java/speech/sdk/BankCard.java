package speech.sdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * One bank card app on the watch, as the TSM lists it (status "03" issued, "01" active). Cards
 * sort with the default first, then active before inactive, then by aid.
 */
public class BankCard implements Comparable<BankCard> {
    public String aid;
    public String name;
    public String mpanId;
    public String cardType;
    public String status;
    /** The device card number (the token the watch pays with). */
    public String pan;
    /** The bank card's own number. */
    public String span;
    public String iconUrl;
    public String callCenterNumber;
    public String providerName;
    public boolean isDefault;

    /** The card's own number, masked to its last four digits. */
    public String getDisplayNumber() {
        String number = !TextUtils.isEmpty(span) ? span : pan;
        if (number == null || number.length() <= 4) {
            return "****";
        }
        return "**** " + number.substring(number.length() - 4);
    }

    @Override
    public int compareTo(@NonNull BankCard other) {
        if (isDefault != other.isDefault) {
            return isDefault ? -1 : 1;
        }
        boolean active = "01".equals(status);
        if (active != "01".equals(other.status)) {
            return active ? -1 : 1;
        }
        return String.valueOf(aid).compareTo(String.valueOf(other.aid));
    }

    /** How the card reads in the default-card chooser. */
    @Override
    public String toString() {
        return (name != null ? name : providerName) + " " + getDisplayNumber();
    }
}
