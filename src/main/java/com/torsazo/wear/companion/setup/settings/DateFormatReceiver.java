/*
 * Decodes the incoming message payload into a string with the platform default charset, saves it
 * under "date_format" in the "settings" preferences and logs it.
 */
package com.torsazo.wear.companion.setup.settings;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import speech.sdk.Logger;
import speech.sdk.SharedPrefs;

public class DateFormatReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {

        String date = new String(context.getMessageEvent().getData());

        SharedPrefs.putStringPreference(context.getContext(), "settings", "date_format", date);

        Logger.log("debug", "date:" + date);

    }
}
