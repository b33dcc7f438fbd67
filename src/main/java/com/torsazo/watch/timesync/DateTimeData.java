package com.torsazo.watch.timesync;

/**
 * The phone's clock as sent to the watch on /datetime/time_changed (JSON).
 */
public class DateTimeData {
    public long companionTime;
    public String timeZone;
    public boolean is24Hour;
}
