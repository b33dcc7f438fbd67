package speech.sdk;

/**
 * A sport record with its points, as saved to and read from the SportRecordStore.
 */
public class SportSession {
    private final SportRecordModel record;
    private final PointList points;

    public SportSession(SportRecordModel record, PointList points) {
        this.record = record;
        this.points = points;
    }

    public SportRecordModel getRecord() {
        return record;
    }

    public PointList getPoints() {
        return points;
    }

    /** The sport has ended. */
    public boolean isComplete() {
        return record != null && record.endTime > 0;
    }

    /** The record has an id and a start. */
    public boolean isValid() {
        return record != null && record.id != null && !record.id.isEmpty() && record.startTime > 0;
    }
}
