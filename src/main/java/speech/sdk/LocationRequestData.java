package speech.sdk;

/**
 * What a client asks of the location updates: the priority (100 high accuracy, 102 balanced,
 * 104 low power, 105 passive) and the interval in milliseconds.
 */
public class LocationRequestData {
    private int priority = 102;
    private long interval = 60000L;

    public int getPriority() {
        return priority;
    }

    public LocationRequestData setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequestData setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
