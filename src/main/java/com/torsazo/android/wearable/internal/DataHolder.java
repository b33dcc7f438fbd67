package com.torsazo.android.wearable.internal;

import java.util.List;

import speech.sdk.DataEvent;
import speech.sdk.DataItem;

/**
 * What the service returns for a list query: a status code and the data items or data events.
 */
public class DataHolder {
    private final int statusCode;
    private final List<DataItem> dataItems;
    private final List<DataEvent> dataEvents;

    public DataHolder(int statusCode, List<DataItem> dataItems, List<DataEvent> dataEvents) {
        this.statusCode = statusCode;
        this.dataItems = dataItems;
        this.dataEvents = dataEvents;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<DataItem> getDataItems() {
        return dataItems;
    }

    public List<DataEvent> getDataEvents() {
        return dataEvents;
    }
}
