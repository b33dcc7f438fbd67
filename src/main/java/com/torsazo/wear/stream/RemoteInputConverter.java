package com.torsazo.wear.stream;

import android.os.Bundle;

import speech.sdk.DataMap;

/**
 * The answers the watch gives to a notification action's RemoteInputs arrive as a DataMap of
 * result key to text; the action's PendingIntent wants them as a Bundle.
 */
public class RemoteInputConverter {

    public static Bundle getRemoteInputResultsFromDataMap(DataMap dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return null;
        }
        Bundle results = new Bundle();
        for (String key : dataMap.keySet()) {
            results.putCharSequence(key, dataMap.getString(key));
        }
        return results;
    }
}
