/*
 * Holds one update record that fastjson fills from JSON and that Android can pass between
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two lists must be changed together.
 */
package com.torsazo.companion.ota;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

public class UpdateResponse implements Parcelable, JsonBean {
    public String compatibility;
    public boolean valid;
    public String app;
    public boolean enabled;

    /**
     * The server's snake_case key diff_from is mapped onto this camelCase field by fastjson; the
     * other annotated fields below work the same way.
     */
    @JSONField(name = "diff_from")
    public String diffFrom;

    @JSONField(name = "upload_status")
    public String uploadStatus;

    public int counter;

    public String changeLog;
    public int number;
    public String url;
    public String version;
    public long size;

    @JSONField(name = "force_update")
    public boolean forceUpdate;
    public String description;
    public String md5;

    @JSONField(name = "create_at")
    public String createAt;

    public String channel;

    /**
     * Android uses this factory to rebuild instances from a Parcel; the two helper methods simply
     * forward to the constructor and to array allocation.
     */
    public static final Parcelable.Creator<UpdateResponse> CREATOR =
            new Parcelable.Creator<UpdateResponse>() {
                public UpdateResponse createFromParcel(Parcel in) {
                    return parseFromParcel(in);
                }

                public UpdateResponse[] newArray(int size) {
                    return createArray(size);
                }

                public UpdateResponse parseFromParcel(Parcel in) {
                    return new UpdateResponse(in);
                }

                public UpdateResponse[] createArray(int size) {
                    return new UpdateResponse[size];
                }
            };

    /**
     * Booleans arrive as single bytes, where any non-zero byte means true, and size is read as a
     * long to match writeLong.
     */
    public UpdateResponse(Parcel in) {
        compatibility = in.readString();
        valid = in.readByte() != 0;
        app = in.readString();
        enabled = in.readByte() != 0;
        diffFrom = in.readString();
        uploadStatus = in.readString();
        counter = in.readInt();
        changeLog = in.readString();
        number = in.readInt();
        url = in.readString();
        version = in.readString();
        size = in.readLong();
        forceUpdate = in.readByte() != 0;
        description = in.readString();
        md5 = in.readString();
        createAt = in.readString();
        channel = in.readString();
    }

    /**
     * fastjson needs this no-argument constructor to create the object before it fills the public
     * fields.
     */
    public UpdateResponse() {

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(compatibility);
        // Booleans are written as 1 or 0 bytes because the Parcel constructor decodes them with a
        // byte read.
        out.writeByte((byte) (valid?1:0));
        out.writeString(app);
        out.writeByte((byte) (enabled?1:0));
        out.writeString(diffFrom);
        out.writeString(uploadStatus);
        out.writeInt(counter);
        out.writeString(changeLog);
        out.writeInt(number);
        out.writeString(url);
        out.writeString(version);
        out.writeLong(size);
        out.writeByte((byte) (forceUpdate?1:0));
        out.writeString(description);
        out.writeString(md5);
        out.writeString(createAt);
        out.writeString(channel);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
}
