/*
 * Converts between the account's metric text and feet with inches, and pounds. Heights are handled
 * as {feet, inches} arrays.
 */
package mms;

import speech.sdk.UnitSystem;

/** Feet and inches, pounds: converted from and to the account's metric text. */
public class ImperialUnitConverter extends UnitSystem {

    @Override
    public int[] parseHeight(String height) {
        // The height is rounded to whole inches, then split into feet and inches. For example, 70
        // inches gives {5, 10}.
        int inches = Math.round(parse(height, DEFAULT_HEIGHT_CM) / CM_PER_INCH);
        return new int[] {inches / 12, inches % 12};
    }

    @Override
    public String formatHeight(int... height) {
        // Does the reverse of parseHeight. {5, 10} becomes 70 inches times CM_PER_INCH, formatted
        // by oneDecimal.
        return oneDecimal((height[0] * 12 + height[1]) * CM_PER_INCH);
    }

    @Override
    public int parseWeight(String weight) {
        return Math.round(parse(weight, DEFAULT_WEIGHT_KG) * LBS_PER_KG);
    }

    @Override
    public String formatWeight(int weight) {
        return oneDecimal(weight / LBS_PER_KG);
    }

    @Override
    public int[] getStartHeights() {
        return new int[] {1, 0};
    }

    @Override
    protected String heightText(int[] height) {
        // For example, {5, 10} is shown as 5'10''.
        return height[0] + "'" + height[1] + "''";
    }

    @Override
    protected String weightText(int weight) {
        return weight + "lbs";
    }
}
