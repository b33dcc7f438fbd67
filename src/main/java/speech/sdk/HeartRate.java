package speech.sdk;

/**
 * Entity of table "HEART_RATE" (HeartRateDao): the watch's heart-rate rows.
 */
public class HeartRate {
    private Long id;
    private long time;
    private String itemId;
    private String accountId;
    private boolean isSync;
    private int value;

    public HeartRate(Long id, long time, String itemId, String accountId, boolean isSync, int value) {
        this.id = id;
        this.time = time;
        this.itemId = itemId;
        this.accountId = accountId;
        this.isSync = isSync;
        this.value = value;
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

    public int getValue() {
        return value;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
