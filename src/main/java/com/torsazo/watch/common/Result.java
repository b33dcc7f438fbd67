package com.torsazo.watch.common;

import android.os.Parcel;

/**
 * The answer to a watch message (MessageContext.sendResult): its value, written as RequestParam
 * reads one.
 */
public class Result {
    private final Object value;

    public Result(Object value) {
        this.value = value;
    }

    public byte[] getData() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(value);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
