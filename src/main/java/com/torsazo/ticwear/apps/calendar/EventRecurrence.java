package com.torsazo.ticwear.apps.calendar;

/**
 * An event's repeat rule (RFC 5545 RRULE, such as "FREQ=WEEKLY;COUNT=10" or
 * "FREQ=DAILY;UNTIL=20250101T000000Z"): how often, every how many, until when or how many times.
 */
public class EventRecurrence {
    public String freq;
    public int interval;
    public int count;
    public String until;

    /** Reads rule into this object; a rule without FREQ or with a malformed part throws. */
    public void parse(String rule) {
        freq = null;
        interval = 1;
        count = 0;
        until = null;
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("bad rule part: " + part);
            }
            String name = part.substring(0, eq).toUpperCase();
            String value = part.substring(eq + 1);
            if ("FREQ".equals(name)) {
                freq = value;
            } else if ("INTERVAL".equals(name)) {
                interval = Integer.parseInt(value);
            } else if ("COUNT".equals(name)) {
                count = Integer.parseInt(value);
            } else if ("UNTIL".equals(name)) {
                until = value;
            }
        }
        if (freq == null) {
            throw new IllegalArgumentException("no FREQ in " + rule);
        }
    }
}
