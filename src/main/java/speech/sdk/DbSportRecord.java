/*
 * Holds one sport session as plain fields: its row id and hash, sport type, an optional target,
 * the account, a synced value and a deleted flag, its start, end and timestamp times, its
 * duration, totals for distance, calories, steps and heart rate, a groups string and swim figures.
 * getTime and setTime are second names for duration, and getDeleted is a second name for
 * isDeleted, so each pair works on one field. The points of the session refer to it by its id
 * through DbSportPoint's recordId.
 */
package speech.sdk;
/**
 * A row of fitness.db's RECORD table: one sport session (DbSportRecordDao).
 */
public class DbSportRecord {
    private Long id;
    private String hash;
    /**
     * type, synced, deleted and duration are primitives, so the no-argument constructor leaves
     * them at 0 or false, while the boxed fields start as null.
     */
    private int type;
    /**
     * targetType and targetValue are both boxed, so a session with no target can hold null in
     * each.
     */
    private Integer targetType;
    private Float targetValue;
    private String accountId;
    /**
     * This is an int rather than a boolean, so it can hold more than two states; the code here
     * only stores and returns it.
     */
    private int synced;
    private boolean deleted;
    /**
     * startTime, endTime and timestamp are boxed Longs and may be null, while duration is a
     * primitive long that always holds a number.
     */
    private Long startTime;
    private Long endTime;
    private Long timestamp;
    private long duration;
    private Integer distance;
    private Float calorie;
    private Integer step;
    private Integer heart;
    /**
     * Kept as one String; nothing here splits or checks it.
     */
    private String groups;
    private Float swimTrips;
    private Integer swimDistance;
    private Integer swimPoolLength;
    private Integer swimStroke;

    public DbSportRecord() {
    }

    /**
     * Takes every column in the order the fields are declared. type, synced, deleted and duration
     * are primitives, so callers must pass a value for each of them.
     */
    public DbSportRecord(Long id, String hash, int type, Integer targetType, Float targetValue, String accountId, int synced, boolean deleted, Long startTime, Long endTime, Long timestamp, long duration, Integer distance, Float calorie, Integer step, Integer heart, String groups, Float swimTrips, Integer swimDistance, Integer swimPoolLength, Integer swimStroke) {
        this.id = id;
        this.hash = hash;
        this.type = type;
        this.targetType = targetType;
        this.targetValue = targetValue;
        this.accountId = accountId;
        this.synced = synced;
        this.deleted = deleted;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timestamp = timestamp;
        this.duration = duration;
        this.distance = distance;
        this.calorie = calorie;
        this.step = step;
        this.heart = heart;
        this.groups = groups;
        this.swimTrips = swimTrips;
        this.swimDistance = swimDistance;
        this.swimPoolLength = swimPoolLength;
        this.swimStroke = swimStroke;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getTargetType() {
        return targetType;
    }

    public void setTargetType(Integer targetType) {
        this.targetType = targetType;
    }

    public Float getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Float targetValue) {
        this.targetValue = targetValue;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getSynced() {
        return synced;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Float getCalorie() {
        return calorie;
    }

    public void setCalorie(Float calorie) {
        this.calorie = calorie;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public Integer getHeart() {
        return heart;
    }

    public void setHeart(Integer heart) {
        this.heart = heart;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public Float getSwimTrips() {
        return swimTrips;
    }

    public void setSwimTrips(Float swimTrips) {
        this.swimTrips = swimTrips;
    }

    public Integer getSwimDistance() {
        return swimDistance;
    }

    public void setSwimDistance(Integer swimDistance) {
        this.swimDistance = swimDistance;
    }

    public Integer getSwimPoolLength() {
        return swimPoolLength;
    }

    public void setSwimPoolLength(Integer swimPoolLength) {
        this.swimPoolLength = swimPoolLength;
    }

    public Integer getSwimStroke() {
        return swimStroke;
    }

    public void setSwimStroke(Integer swimStroke) {
        this.swimStroke = swimStroke;
    }

    /** The sport's time is the DURATION column. */
    public long getTime() {
        return duration;
    }

    /**
     * Returns the same field as isDeleted, so both names always agree.
     */
    public boolean getDeleted() {
        return deleted;
    }

    /**
     * Writes duration, so setTime(90000) followed by getDuration() or getTime() returns 90000.
     */
    public void setTime(long time) {
        this.duration = time;
    }
}
