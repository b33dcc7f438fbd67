/*
 * Pairs one data item with the kind of change it went through and exposes both as a DataEvent. Its
 * own fields are final, so freeze returns this object and isDataValid is always true.
 */
package com.torsazo.android.wearable.internal;

import speech.sdk.DataEvent;
import speech.sdk.DataItem;

/**
 * One change of a data item: TYPE_CHANGED or TYPE_DELETED.
 */
public class DataEventParcelable implements DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem dataItem;

    public DataEventParcelable(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    @Override
    public int getEventType() {
        return type;
    }

    @Override
    public DataItem getDataItemContent() {
        return dataItem;
    }

    @Override
    public DataEvent freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        // Any type other than TYPE_DELETED, including a value outside both constants, prints as
        // CHANGED.
        return "DataEventParcelable[type=" + (type == TYPE_DELETED ? "DELETED" : "CHANGED") + ", item=" + dataItem + "]";
    }
}
