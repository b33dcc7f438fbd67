package com.torsazo.wear.companion.setup;

import android.os.Message;

/**
 * Takes the bond results (MSG_PAIRED, MSG_PAIR_FAILURE, the device in obj) that
 * ConnectDeviceFragment's EventHandler hands on.
 */
public interface OnPairListener {
    void onPair(Message msg);
}
