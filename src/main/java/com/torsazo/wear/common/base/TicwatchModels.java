package com.torsazo.wear.common.base;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The vendor's watch models, by the model (or Bluetooth name) a watch reports: every Ticwatch's
 * begins with "Ticwatch"; the first Ticwatch's is "Ticwatch" alone; a model with telephony says
 * "3G" or "LTE" in it.
 */
public class TicwatchModels {
    private static final String TICWATCH = "ticwatch";

    public static boolean isTicwatch(String model) {
        return model != null && model.toLowerCase(Locale.US).startsWith(TICWATCH);
    }

    public static boolean isTicwatch1(String model) {
        return TICWATCH.equalsIgnoreCase(model);
    }

    public static boolean supportTelephony(String model) {
        if (model == null) {
            return false;
        }
        String name = model.toUpperCase(Locale.US);
        return name.contains("3G") || name.contains("LTE");
    }

    /** The model as reported to the servers: with the region the watch's system was built for. */
    public static String getFixedModel(String region, String model) {
        return TextUtils.isEmpty(region) || TextUtils.isEmpty(model) ? model : model + "-" + region;
    }
}
