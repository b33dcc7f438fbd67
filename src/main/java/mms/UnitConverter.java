package mms;

import com.torsazo.companion.account.network.api.AccountInfo;

import speech.sdk.AccountPrefsStore;

/**
 * Height and weight in one unit system. The account keeps them metric, as text: the height in
 * centimetres and the weight in kilograms, with one decimal where a conversion gives one. Parsed
 * values are in this system's units; unset or unreadable text gives the system's default.
 */
public abstract class UnitConverter {
    protected static final float CM_PER_INCH = 2.54f;
    protected static final float LBS_PER_KG = 2.20462f;
    protected static final float DEFAULT_HEIGHT_CM = 170;
    protected static final float DEFAULT_WEIGHT_KG = 60;

    /** {centimetres} or {feet, inches}. */
    public abstract int[] parseHeight(String height);

    /** The account's text for a height given as {centimetres} or as feet and inches. */
    public abstract String formatHeight(int... height);

    public abstract int parseWeight(String weight);

    public abstract String formatWeight(int weight);

    /** The lowest height the pickers start from, in this system's units. */
    public abstract int[] getStartHeights();

    protected abstract String heightText(int[] height);

    protected abstract String weightText(int weight);

    protected static float parse(String value, float unset) {
        try {
            float parsed = Float.parseFloat(value);
            return parsed > 0 ? parsed : unset;
        } catch (NumberFormatException | NullPointerException e) {
            return unset;
        }
    }

    protected static String oneDecimal(float value) {
        float rounded = Math.round(value * 10) / 10f;
        return rounded == (int) rounded ? String.valueOf((int) rounded) : String.valueOf(rounded);
    }

    private static boolean isSet(String value) {
        return parse(value, -1) > 0;
    }

    /** Empty when the account has no height. */
    public String getHeightText(AccountInfo info) {
        return getHeightText(info.getHeight());
    }

    public String getWeightText(AccountInfo info) {
        return getWeightText(info.getWeight());
    }

    /** The signed-in account's height. */
    public String getHeightText() {
        return getHeightText(AccountPrefsStore.getHeight());
    }

    public String getWeightText() {
        return getWeightText(AccountPrefsStore.getWeight());
    }

    private String getHeightText(String height) {
        return isSet(height) ? heightText(parseHeight(height)) : "";
    }

    private String getWeightText(String weight) {
        return isSet(weight) ? weightText(parseWeight(weight)) : "";
    }

    public int[] getHeightValues(AccountInfo info) {
        return parseHeight(info.getHeight());
    }

    public int[] getFeetAndInches(AccountInfo info) {
        return parseHeight(info.getHeight());
    }

    public int getWeightValue(AccountInfo info) {
        return parseWeight(info.getWeight());
    }

    public int getWeightInPounds(AccountInfo info) {
        return parseWeight(info.getWeight());
    }

    public String toHeight(int... height) {
        return formatHeight(height);
    }

    public String toWeight(int weight) {
        return formatWeight(weight);
    }
}
