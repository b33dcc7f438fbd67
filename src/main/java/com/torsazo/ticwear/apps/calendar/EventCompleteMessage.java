package com.torsazo.ticwear.apps.calendar;

/**
 * The answer to the watch's calendar edit: how many rows the phone's calendar changed (0 when the
 * edit no longer matched).
 */
public class EventCompleteMessage {
    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
