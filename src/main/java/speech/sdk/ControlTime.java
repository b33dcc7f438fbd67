package speech.sdk;

/**
 * Entity of table "CONTROL_TIME" (ControlTimeDao): the watch's control-time rows.
 */
public class ControlTime extends WearRow {
    private int type;

    public ControlTime(Long id, long time, String itemId, String accountId, boolean isSync, int type) {
        super(id, time, itemId, accountId, isSync);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
