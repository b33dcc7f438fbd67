/*
 * Keeps heights and weights in whole centimetres and kilograms, the account's own units, so the
 * arrays hold one element.
 */
package mms;

import speech.sdk.UnitSystem;

/** Centimetres and kilograms, the account's own units. */
public class MetricUnitConverter extends UnitSystem {

    @Override
    public int[] parseHeight(String height) {
        // The height is rounded to a whole centimetre inside a one-element array.
        return new int[] {Math.round(parse(height, DEFAULT_HEIGHT_CM))};
    }

    @Override
    public String formatHeight(int... height) {
        // Only height[0] is used. Any further values are ignored.
        return String.valueOf(height[0]);
    }

    @Override
    public int parseWeight(String weight) {
        return Math.round(parse(weight, DEFAULT_WEIGHT_KG));
    }

    @Override
    public String formatWeight(int weight) {
        return String.valueOf(weight);
    }

    @Override
    public int[] getStartHeights() {
        return new int[] {70};
    }

    @Override
    protected String heightText(int[] height) {
        // For example, {170} is shown as 170cm.
        return height[0] + "cm";
    }

    @Override
    protected String weightText(int weight) {
        // For example, 70 is shown as 70kg.
        return weight + "kg";
    }
}
