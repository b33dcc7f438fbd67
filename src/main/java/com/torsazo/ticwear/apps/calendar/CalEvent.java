/*
 * Holds one calendar event as flat public fields, filled from a cursor row by fixed column
 * positions and carried between processes through a Parcel. buildEventsFromCursor walks a whole
 * cursor and appends one event per row via generateEventFromCursor. writeToParcel and
 * readFromParcel share one field order, and equality and hashing rest on id.
 */
package com.torsazo.ticwear.apps.calendar;

import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.wear.util.ParcelableUtils;

import java.io.Serializable;
import java.util.List;

public class CalEvent implements Parcelable, Serializable {

    //the basic parameter
    public long id;
    public String title;
    public String location;
    public String desc;
    public boolean allday;
    public String organizer;
    public String originalId;
    public String originalSyncId;
    public String originalInstanceTime;
    public String originalAllDay;
    public boolean guestCanModify;
    public boolean guestCanInviteOthers;
    public boolean guestCanSeeOthers;
    public int color;
    public long dtstart;
    public long dtend;
    public boolean hasalarm;
    public String rrule;
    public String rdate;
    public String syncId;
    public boolean isRepeat;
    public String timezone;

    public CalEvent() {
    }

    public static final int JELLY_BEAN = 16;

    /**
     * Lists calendar column names; generateEventFromCursor reads by index and does not consult
     * this array.
     */
    public static final String[] EVENT_PROJECTION = {"_id", "calendar_id", "organizer", "title", "eventLocation",
            "description", "eventColor", "dtstart", "dtend", "eventTimezone", "eventEndTimezone", "duration", "allDay",
            "rrule", "rdate", "exdate", "exrule", "original_id", "original_sync_id", "originalInstanceTime",
            "originalAllDay", "accessLevel", "availability", "guestsCanModify", "guestsCanSeeGuests",
            "guestsCanInviteOthers", "customAppPackage", "customAppUri", "uid2445", "eventStatus", "lastSynced",
            "lastDate", "isOrganizer"};

    static{
        int apiLevel = Build.VERSION.SDK_INT;
    }

    /**
     * Appends to the given list without clearing it, and leaves the cursor open for the caller to
     * close. Null arguments are logged and ignored, and an empty cursor adds nothing.
     */
    public static void buildEventsFromCursor(List<CalEvent> events, Cursor cursor){
        if(cursor == null || events == null){
            Log.e("CalendarInstance", "buildEventsFromCursor: null cursor or null events list!");
            return;
        }

        if (cursor.getCount() == 0) {
            return;
        }

        // Rewinds before the loop so every row is read even if the cursor had already been moved.
        cursor.moveToPosition(-1);

        CalEvent event;
        while (cursor.moveToNext()) {
            event = generateEventFromCursor(cursor);
            events.add(event);
        }
    }

    /**
     * Each field comes from a fixed column index, so the cursor's columns must be in exactly the
     * order these indexes assume. A different projection fills the fields with the wrong columns.
     */
    public static CalEvent generateEventFromCursor(Cursor cursor){
        CalEvent event = new CalEvent();

        event.id = cursor.getLong(4);
        event.title = cursor.getString(0);
        event.location = cursor.getString(1);
        event.desc = cursor.getString(10);
        // These flags use != 0, so any nonzero value is true. The later guest flags use == 1,
        // where a stored 2 would read as false.
        event.allday = cursor.getInt(2) != 0;

        event.organizer = cursor.getString(19);
        event.guestCanModify = cursor.getInt(17) != 0;

        // A null or empty title becomes "", so title is never null after this line.
        event.title = TextUtils.isEmpty(event.title) ? "" : event.title;
        // A null color column leaves color at its default of 0.
        if (!cursor.isNull(3)) {
            event.color = cursor.getInt(3);
        }
        event.dtstart = cursor.getLong(6);
        event.dtend = cursor.getLong(7);
        event.hasalarm = cursor.getInt(5) != 0;
        String rrule = cursor.getString(8);
        String rdate = cursor.getString(9);
        // Only the derived repeat flag is kept from the recurrence columns: the event repeats when
        // either the rule or the date list is non-empty.
        event.isRepeat = false;
        if (!TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate)) {
            event.isRepeat = true;
        }
        event.originalId = cursor.getString(12);
        event.syncId = cursor.getString(11);
        event.originalSyncId = cursor.getString(13);
        event.originalInstanceTime = cursor.getString(14);
        event.originalAllDay = cursor.getString(15);
        event.guestCanModify = cursor.getInt(16) == 1;
        event.guestCanInviteOthers = cursor.getInt(17) == 1;
        event.guestCanSeeOthers = cursor.getInt(18) == 1;
        event.timezone = cursor.getString(20);

        return event;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(color);
        ParcelableUtils.writeString(dest, title);
        ParcelableUtils.writeString(dest, location);
        ParcelableUtils.writeString(dest, desc);
        ParcelableUtils.writeBool(dest, allday);
        dest.writeLong(dtstart);
        dest.writeLong(dtend);
        ParcelableUtils.writeString(dest, rrule);
        ParcelableUtils.writeBool(dest, hasalarm);
        ParcelableUtils.writeString(dest, rdate);
        ParcelableUtils.writeString(dest, syncId);
        ParcelableUtils.writeString(dest, originalId);
        ParcelableUtils.writeString(dest, originalSyncId);
        ParcelableUtils.writeString(dest, originalInstanceTime);
        ParcelableUtils.writeString(dest, originalAllDay);
        ParcelableUtils.writeBool(dest, guestCanModify);
        ParcelableUtils.writeBool(dest, guestCanInviteOthers);
        ParcelableUtils.writeBool(dest, guestCanSeeOthers);
        ParcelableUtils.writeString(dest, organizer);
        ParcelableUtils.writeBool(dest, isRepeat);
        ParcelableUtils.writeString(dest, timezone);
    }

    private void readFromParcel(Parcel dest){
        id = dest.readLong();
        color = dest.readInt();
        title = dest.readString();
        location = dest.readString();
        desc = dest.readString();
        allday = ParcelableUtils.readBool(dest);
        dtstart = dest.readLong();
        dtend = dest.readLong();
        rrule = dest.readString();
        hasalarm = ParcelableUtils.readBool(dest);
        rdate = dest.readString();
        syncId = dest.readString();
        originalId = dest.readString();
        originalSyncId = dest.readString();
        originalInstanceTime = dest.readString();
        originalAllDay = dest.readString();
        guestCanModify = ParcelableUtils.readBool(dest);
        guestCanInviteOthers = ParcelableUtils.readBool(dest);
        guestCanSeeOthers = ParcelableUtils.readBool(dest);
        organizer = dest.readString();
        isRepeat = ParcelableUtils.readBool(dest);
        timezone = dest.readString();
    }

    /**
     * Two events are equal when they are the same object or share an id, whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = super.equals(o);
        if(result || o == null){
            return result;
        }
        if(this == o){
            return true;
        }
        CalEvent event = (CalEvent)o;
        if(event.id == id){
            return true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int so that equal ids hash alike. For id 0x100000002, the
        // high word 1 is XORed in to give 0x100000003, whose low 32 bits are 3.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Rebuilds an event by default construction followed by readFromParcel, reading fields in the
     * order writeToParcel wrote them.
     */
    public static final Creator<CalEvent> CREATOR = new Creator<CalEvent>() {
        @Override
        public CalEvent createFromParcel(Parcel source) {
            CalEvent event = new CalEvent();
            event.readFromParcel(source);
            return event;
        }

        @Override
        public CalEvent[] newArray(int size) {
            return new CalEvent[size];
        }
    };

}
