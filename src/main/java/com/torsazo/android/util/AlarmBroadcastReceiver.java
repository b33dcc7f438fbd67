package com.torsazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.android.transport.MultiQueueWriter;

/**
 * Receives the alarms AlarmHelper schedules: the writer's flush alarm sends the records it held
 * back.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("MultiQueueWriter::QueueFlush".equals(intent.getAction())) {
            MultiQueueWriter.getInstance(context).signalChange();
        }
    }
}
