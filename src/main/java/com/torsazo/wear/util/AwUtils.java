package com.torsazo.wear.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torsazo.companion.R;

/**
 * Android Wear compatibility mode helpers.
 */
public class AwUtils {
    private static final String[] AW_PACKAGES = {
            "com.google.android.wearable.app.cn", "com.google.android.wearable.app"};

    /** The name of the Wear OS companion app: its label when installed, else the OS name. */
    public static String getWearOsName(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : AW_PACKAGES) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                return String.valueOf(pm.getApplicationLabel(info));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return context.getString(R.string.wear_os_name);
    }
}
