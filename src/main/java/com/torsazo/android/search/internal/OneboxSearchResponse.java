package com.torsazo.android.search.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The search service's answer to a onebox request: a status code (0 found, 8 failed), the result
 * items as a JSON array text, the server's message id and its semantic JSON (may be null).
 */
public class OneboxSearchResponse implements Parcelable {
    private final int status;
    private final String data;
    private final String msgId;
    private final String semantic;

    public OneboxSearchResponse(int status, String data, String msgId, String semantic) {
        this.status = status;
        this.data = data;
        this.msgId = msgId;
        this.semantic = semantic;
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getSemantic() {
        return semantic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(data);
        dest.writeString(msgId);
        dest.writeString(semantic);
    }

    public static final Creator<OneboxSearchResponse> CREATOR = new Creator<OneboxSearchResponse>() {
        @Override
        public OneboxSearchResponse createFromParcel(Parcel in) {
            return new OneboxSearchResponse(in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public OneboxSearchResponse[] newArray(int size) {
            return new OneboxSearchResponse[size];
        }
    };
}
