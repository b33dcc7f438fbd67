package speech.sdk;

/**
 * A sample of the older sport database (table SPORT_POINT, read only by Migration1012), stamped
 * with its absolute time in milliseconds.
 */
public class SportPointRow {
    public Long id;
    public String sportId;
    public long timestamp;
    public double heartRate;
    public double speed;
    public double steps;
    public double calories;
    public double longitude;
    public double latitude;
    public double altitude;
}
