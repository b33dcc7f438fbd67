package speech.sdk;

/**
 * Entity of table "HEART_RATE" (HeartRateDao): the watch's heart-rate rows.
 */
public class HeartRate extends WearRow {
    private int value;

    public HeartRate(Long id, long time, String itemId, String accountId, boolean isSync, int value) {
        super(id, time, itemId, accountId, isSync);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
