/*
 * Reacts to headset plug broadcasts that carry a state extra. During an off-hook call it switches
 * call audio between the wired headset and Bluetooth SCO, then publishes the plug state to the
 * watch as an urgent data item.
 */
package com.torsazo.wear.companion.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.apps.call.PhoneStateBroadcastReceiver;

import speech.sdk.DataItemBuilder;
import speech.sdk.DataMap;
import speech.sdk.WearableApi;

public class WiredHeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the "state" extra are ignored, including the data item.
        if (intent.hasExtra("state")) {
            sendHeadsetStateCommand(context, intent.getIntExtra("state", 0));
        }
    }

    private void sendHeadsetStateCommand(Context context, int state) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String phoneState = PhoneStateBroadcastReceiver.lastState;
        // Routing changes only while the last phone state recorded by PhoneStateBroadcastReceiver
        // is off-hook. State 1 turns SCO off and state 0 turns it on; any other value leaves
        // routing alone but is still sent.
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
            if (1 == state) {
                am.setMode(AudioManager.MODE_IN_CALL);
                am.setBluetoothScoOn(false);
            } else if (0 == state) {
                am.setMode(AudioManager.MODE_IN_CALL);
                am.setBluetoothScoOn(true);
            }
        }
        DataItemBuilder dataItemBuilder = DataItemBuilder.fromPath("/incomingcall/incoming_call/headset_state");
        dataItemBuilder.setUrgent();
        DataMap dataMap = dataItemBuilder.getDataMap();
        // btHeadsetState is always 0 here; wiredHeadsetState carries the raw extra value.
        dataMap.putInt("btHeadsetState", 0);
        dataMap.putInt("wiredHeadsetState", state);
        WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), dataItemBuilder.toPutDataRequest());
    }
}
