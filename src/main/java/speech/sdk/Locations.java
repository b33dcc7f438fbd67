package speech.sdk;

/**
 * Entity of table "LOCATIONS" (LocationsDao): the watch's location rows.
 */
public class Locations {
    private Long id;
    private long time;
    private String itemId;
    private String accountId;
    private boolean isSync;
    private double lat;
    private double lon;
    private float acc;

    public Locations(Long id, long time, String itemId, String accountId, boolean isSync, double lat, double lon, float acc) {
        this.id = id;
        this.time = time;
        this.itemId = itemId;
        this.accountId = accountId;
        this.isSync = isSync;
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
    }

    public Long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getItemId() {
        return itemId;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isSync() {
        return isSync;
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

    public void setId(Long id) {
        this.id = id;
    }
}
