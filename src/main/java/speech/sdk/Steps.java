package speech.sdk;

/**
 * Entity of table "STEPS" (StepsDao): the watch's step rows.
 */
public class Steps {
    private Long id;
    private long time;
    private String itemId;
    private String accountId;
    private boolean isSync;
    private long value;

    public Steps(Long id, long time, String itemId, String accountId, boolean isSync, long value) {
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

    public long getValue() {
        return value;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
