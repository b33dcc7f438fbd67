/*
 * Carries a caller's details between processes as a Parcel. writeToParcel writes command, number,
 * name, photo and timestamp, and the Parcel constructor reads them back in that same order. The
 * rest is plain getters and setters on mutable fields.
 */
package com.torsazo.wear.contacts;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A caller as the watch shows it: the command (start_call, update_call), number, name, photo and
 * time. It travels as a marshalled Parcel.
 */
public class ContactInfo implements Parcelable {
    private String command;
    private String number;
    private String name;
    private Bitmap bitmap;
    private long timestamp;

    public ContactInfo() {
    }

    /**
     * The reads must keep exactly the write order of writeToParcel; a swapped pair would shift
     * every later field.
     */
    protected ContactInfo(Parcel in) {
        command = in.readString();
        number = in.readString();
        name = in.readString();
        // The bitmap goes through writeParcelable, which also handles null, so a caller without a
        // photo reads back as null.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        timestamp = in.readLong();
    }

    /**
     * CREATOR is the static field the Parcelable contract requires for unmarshalling.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeString(number);
        dest.writeString(name);
        dest.writeParcelable(bitmap, flags);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
