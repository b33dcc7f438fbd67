/*
 * Filters phone-state broadcasts and forwards their extras to PhoneStateIntentService. The static
 * outgoingCallActive flag carries state between broadcasts: an outgoing-call broadcast sets it and
 * the next IDLE state clears it. While it is set, states are dropped for a known watch version
 * below 44000. An IDLE state also puts the audio mode back to normal.
 */
package com.torsazo.watch.apps.call;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.AppContext;
import speech.sdk.Logger2;

/**
 * Detect the phone call state and start PhoneStateIntentService to send
 * reject call action to the wear.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    public static String lastState;
    public static boolean outgoingCallActive;

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        Logger2.log("PhoneStateReceiver", "receive intent,action=" + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // If this broadcast has no state extra, the method returns below with the flag left
            // set for the following state broadcasts.
            outgoingCallActive = true;
        }

        String incomingNumber = intent.getStringExtra("incoming_number");

        if (incomingNumber == null) {
            // Treating null as empty lets the forwarding check at the end handle both cases alike.
            incomingNumber = "";
        }

        String state = intent.getStringExtra("state");
        if (TextUtils.isEmpty(state)) {
            return;
        }

        Logger2.log("PhoneStateReceiver", "state=" + state + " number=" + incomingNumber);
        lastState = state;

        if (outgoingCallActive) {
            Logger2.log("PhoneStateReceiver", "has outgoing call now");
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // The flag is cleared, but this IDLE is still subject to the version filter below.
                outgoingCallActive = false;
            }

            long watchVersionNumber = CompanionSetting.getWearVersionNumber();
            Logger2.log("PhoneStateReceiver", "current watch version number is "
                    + watchVersionNumber);
            // Example: version 43999 drops the state, while 44000 or 0 lets it through.
            if (watchVersionNumber != 0 && watchVersionNumber < 44000)
            // ignore outgoing incoming call state
            {
                return;
            }
        }

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        // Only states that carry a number are forwarded, so an IDLE without one still resets audio
        // but reaches no service.
        if (!TextUtils.isEmpty(incomingNumber)) {
            Intent intentService = new Intent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                intentService.putExtras(bundle);
            }
            PhoneStateIntentService.startService(AppContext.getContext(), intentService);
        }
    }
}
