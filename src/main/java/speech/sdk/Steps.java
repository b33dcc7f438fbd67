package speech.sdk;

/**
 * Entity of table "STEPS" (StepsDao): the watch's step rows.
 */
public class Steps extends WearRow {
    private long value;

    public Steps(Long id, long time, String itemId, String accountId, boolean isSync, long value) {
        super(id, time, itemId, accountId, isSync);
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
