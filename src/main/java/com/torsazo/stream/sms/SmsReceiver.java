package com.torsazo.stream.sms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes SMS_RECEIVED, the MMS WAP push and the send results of this app's SMS and hands them, with
 * a wake lock held, to SmsReceiverService, which releases it. Enabled while the SMS switch of the
 * notification settings is on (PermissionUtils.onSmsSwitchChanged).
 */
public class SmsReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, SmsReceiverService.class);
        intent.putExtra("result", getResultCode());
        startWakefulService(context, intent);
    }
}
