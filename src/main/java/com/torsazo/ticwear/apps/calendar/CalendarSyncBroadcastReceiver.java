/*
 * Forwards each received broadcast to CalendarSyncIntentService by retargeting the same intent, so
 * its action and extras reach the service unchanged.
 */
package com.torsazo.ticwear.apps.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalendarSyncBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, CalendarSyncIntentService.class);
        context.startService(intent);
    }
}
