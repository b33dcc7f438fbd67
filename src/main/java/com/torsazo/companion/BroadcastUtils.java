package com.torsazo.companion;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import speech.sdk.Logger2;

/**
 * Turns on every broadcast receiver that the manifest has on, so receivers left disabled by an
 * earlier run get their broadcasts again; one that the manifest has off (SmsReceiver) stays off.
 */
public class BroadcastUtils {
    private static final String TAG = "BroadcastUtils";

    public static void enableAllBroadcast(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.warn(TAG, "package not found: " + e);
            return;
        }
        if (info.receivers == null) {
            return;
        }
        for (ActivityInfo receiver : info.receivers) {
            ComponentName name = new ComponentName(context, receiver.name);
            // a receiver that the manifest has off (SmsReceiver) is the app's own switch's to turn on
            if (receiver.enabled
                    && pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
