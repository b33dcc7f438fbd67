package speech.sdk;

import android.support.v4.util.Pair;

import java.util.List;

/**
 * A sport session of the older sport database (table SPORT_SESSION, read only by Migration1012):
 * times in milliseconds, its pauses as start and end pairs.
 */
public class SportSessionRow {
    public Long id;
    public String sportId;
    public String account;
    public long timestamp;
    public int type;
    public long startTime;
    public long endTime;
    public long duration;
    public double calories;
    public double heartRate;
    public double steps;
    public int synced;
    public double distance;
    public List<Pair<Long, Long>> pauseRanges;
}
