/*
 * Carries a quick reply's text and number as a Parcel; its one constructor reads a Parcel, so
 * instances come only from unmarshalling.
 */
package com.torsazo.wear.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A quick reply the watch sends to a caller: the text and the number, as a marshalled Parcel.
 */
public class MessageInfo implements Parcelable {
    private String message;
    private String number;

    /**
     * Reads message then number, the order writeToParcel writes them; changing the order on one
     * side alone swaps the two fields.
     */
    protected MessageInfo(Parcel in) {
        message = in.readString();
        number = in.readString();
    }

    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel in) {
            return new MessageInfo(in);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return message;
    }

    public String getNumber() {
        return number;
    }
}
