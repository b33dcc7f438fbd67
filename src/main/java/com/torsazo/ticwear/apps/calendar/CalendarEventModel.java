/*
 * Pairs an Event with its list of Reminder objects so both travel together through a Parcel, each
 * written and read as a value through ParcelableUtils in the same order.
 */
package com.torsazo.ticwear.apps.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.wear.util.ParcelableUtils;

import java.util.ArrayList;

public class CalendarEventModel implements Parcelable {
    public Event event;
    public ArrayList<Reminder> reminders;

    public CalendarEventModel(Event event) {
        this.event = event;
    }

    /**
     * Builds a new single-entry list holding one 5-minute reminder; the list is not assigned to
     * reminders.
     */
    public ArrayList<Reminder> createDefaultReminders() {
        ArrayList<Reminder> defaultReminders = new ArrayList<Reminder>();
        Reminder reminder = new Reminder();
        reminder.minutes = 5;
        defaultReminders.add(reminder);
        return defaultReminders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeValue(dest, event);
        ParcelableUtils.writeValue(dest, reminders);
    }

    /**
     * Reads event then reminders, mirroring writeToParcel. The raw ArrayList cast leaves element
     * types unchecked.
     */
    protected void readFromParcel(Parcel dest){
        event = (Event)ParcelableUtils.readValue(dest);
        reminders = (ArrayList)ParcelableUtils.readValue(dest);
    }

    public static final Creator<CalendarEventModel> CREATOR = new Creator<CalendarEventModel>() {
        @Override
        public CalendarEventModel createFromParcel(Parcel source) {
            CalendarEventModel model = new CalendarEventModel(null);
            model.readFromParcel(source);
            return model;
        }

        @Override
        public CalendarEventModel[] newArray(int size) {
            return new CalendarEventModel[size];
        }
    };
}
