package com.torsazo.wear.util;

import android.content.Context;

/**
 * Unit setting and conversions for the health screens. The setting is the "units" entry of the
 * "settings" preferences; anything but "metric", a missing entry included, means imperial, as in
 * IUnitPolicy.
 */
public class UnitsUtility {
    public static boolean isImperial(Context context) {
        return !"metric".equals(context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("units", "imperial"));
    }

    public static float km2Miles(float km) {
        return km * 0.621371f;
    }

    public static class Length {
        public static float m2km(float m) {
            return m / 1000f;
        }

        public static float m2mile(float m) {
            return km2Miles(m2km(m));
        }

        public static float m2ft(float m) {
            return m * 3.28084f;
        }
    }

    public static class Time {
        public static float ms2min(long ms) {
            return ms / 60000f;
        }
    }
}
