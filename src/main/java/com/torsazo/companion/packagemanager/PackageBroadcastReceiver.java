package com.torsazo.companion.packagemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the system's package added, changed and removed broadcasts to PackageUpdateService, which
 * mirrors the phone apps that carry a watch part to the watch.
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageUpdateService.start(context, intent);
    }
}
