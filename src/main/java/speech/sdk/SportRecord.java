package speech.sdk;

import java.util.List;

/**
 * A sport record as the watch sends it (fastjson): the summary and its points, GPS coordinates.
 * -1 marks a value the record does not have.
 */
public class SportRecord {
    public String id;
    public String accountId;
    public int type = -1;
    public Integer targetType = -1;
    public float targetValue = -1f;
    public long startTime = -1;
    public long endTime = -1;
    public long time = -1;
    public int distance = -1;
    public float calorie = -1f;
    public int heart = -1;
    public int step = -1;
    public String groups;
    public float swimTrips = -1f;
    public int swimStroke = -1;
    public int swimPoolLength = -1;
    public List<RecordPoint> points;

    public static class RecordPoint {
        public long time = -1;
        public int distance = -1;
        public int heart = -1;
        public int step = -1;
        public float speed = -1f;
        public float calorie = -1f;
        public boolean resume;
        public float swimTrips = -1f;
        public int swimStroke = -1;
        public int swimType = -1;
        /** -1: the point has no location. */
        public float accuracy = -1f;
        public double latitude;
        public double longitude;
    }
}
