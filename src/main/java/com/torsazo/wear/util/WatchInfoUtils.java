package com.torsazo.wear.util;

import android.os.Build;

import java.util.Locale;

/**
 * What the build says about the system this runs on, and the kind of a version name.
 */
public class WatchInfoUtils {

    /** A build made for the type-approval (CTA) test carries "cta" in its display id. */
    public static boolean isCTATestVersion() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase(Locale.US).contains("cta");
    }

    /** True on the vendor's own watch system (model "Ticwatch..."). */
    public static boolean isTicwearSystem() {
        return Build.MODEL != null && Build.MODEL.startsWith("Ticwatch");
    }

    /** 0 release, 1 beta, 2 internal (alpha or dev) for a version name. */
    public static int getVersionType(String versionName) {
        return getVersionType(versionName, false);
    }

    /**
     * As {@link #getVersionType(String)}; the name of an international build ("intl") is read
     * without that mark.
     */
    public static int getVersionType(String versionName, boolean intl) {
        String name = versionName == null ? "" : versionName.toLowerCase(Locale.US);
        if (intl) {
            name = name.replace("intl", "");
        }
        if (name.contains("beta")) {
            return 1;
        }
        if (name.contains("alpha") || name.contains("dev")) {
            return 2;
        }
        return 0;
    }
}
