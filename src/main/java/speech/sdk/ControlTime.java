package speech.sdk;

/**
 * Entity of table "CONTROL_TIME" (ControlTimeDao): the watch's control-time rows.
 */
public class ControlTime {
    private Long id;
    private long time;
    private String itemId;
    private String accountId;
    private boolean isSync;
    private int type;

    public ControlTime(Long id, long time, String itemId, String accountId, boolean isSync, int type) {
        this.id = id;
        this.time = time;
        this.itemId = itemId;
        this.accountId = accountId;
        this.isSync = isSync;
        this.type = type;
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

    public int getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
