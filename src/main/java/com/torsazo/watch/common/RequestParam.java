package com.torsazo.watch.common;

import android.os.Parcel;

/**
 * The value a watch message carries as its payload, written with Parcel.writeValue (a Parcelable,
 * a Serializable, a String...); MessageContext.getParam() reads it back.
 */
public class RequestParam {
    private final Object value;

    private RequestParam(Object value) {
        this.value = value;
    }

    public static RequestParam parse(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return new RequestParam(parcel.readValue(RequestParam.class.getClassLoader()));
        } finally {
            parcel.recycle();
        }
    }

    public Object getValue() {
        return value;
    }
}
