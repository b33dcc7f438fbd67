/*
 * Fans data-layer change events out to receivers held in a process-wide set. For each event in the
 * buffer, every registered receiver whose canHandleDataEvent accepts the item's URI gets
 * handleDataEvent, so one event can reach several receivers or none.
 */
package com.torsazo.watch;

import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import speech.sdk.DataEvent;
import speech.sdk.DataEventBuffer;

public final class DataEventDispatcher {

    private static final Set<DataEventTargetReceiver> DATA_EVENT_RECEIVERS
            = new HashSet<DataEventTargetReceiver>();

    public static void dispatchDataEvent(DataEventBuffer buffer, Context context) {
        for (DataEvent event : buffer) {
            final Uri uri = event.getDataItemContent().getUri();
            // The lock is held across the handler calls, so registration from other threads waits
            // until this event's receiver loop ends.
            synchronized (DATA_EVENT_RECEIVERS) {
                for (DataEventTargetReceiver receiver : DATA_EVENT_RECEIVERS) {
                    if (receiver.canHandleDataEvent(uri)) {
                        receiver.handleDataEvent(event);
                    }
                }
            }
        }
    }

    public static void registerReceiver(DataEventTargetReceiver receiver) {
        synchronized (DATA_EVENT_RECEIVERS) {
            DATA_EVENT_RECEIVERS.add(receiver);
        }
    }

    public static void removeReceiver(DataEventTargetReceiver receiver) {
        synchronized (DATA_EVENT_RECEIVERS) {
            DATA_EVENT_RECEIVERS.remove(receiver);
        }
    }
}
