/*
 * Decodes the message payload into a string with the platform default charset and stores it under
 * "units" in the "settings" preferences.
 */
package com.torsazo.wear.companion.setup.settings;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import speech.sdk.SharedPrefs;

public class UnitsReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        String units = new String(context.getMessageEvent().getData());
        SharedPrefs.putStringPreference(context.getContext(), "settings", "units", units);
    }
}
