/*
 * A row of the LOCATIONS table: the WearRow fields plus latitude, longitude and accuracy, all set
 * by the constructor and with no setters.
 */
package speech.sdk;

/**
 * Entity of table "LOCATIONS" (LocationsDao): the watch's location rows.
 */
public class Locations extends WearRow {
    private double lat;
    private double lon;
    private float acc;

    /**
     * The first five arguments go to WearRow; the arguments after isSync fill this row's own
     * columns.
     */
    public Locations(Long id, long time, String itemId, String accountId, boolean isSync, double lat, double lon, float acc) {
        super(id, time, itemId, accountId, isSync);
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getAcc() {
        return acc;
    }
}
