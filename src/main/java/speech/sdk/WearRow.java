package speech.sdk;

/**
 * The columns that the watch's row tables (STEPS, HEART_RATE, CONTROL_TIME, LOCATIONS) share:
 * the row id, the time, the watch item it came in, the account, and whether it is synced.
 */
public abstract class WearRow {
    private Long id;
    private final long time;
    private final String itemId;
    private final String accountId;
    private final boolean isSync;

    protected WearRow(Long id, long time, String itemId, String accountId, boolean isSync) {
        this.id = id;
        this.time = time;
        this.itemId = itemId;
        this.accountId = accountId;
        this.isSync = isSync;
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

    public void setId(Long id) {
        this.id = id;
    }
}
