/*
 * Holds one sport summary row. Every column is set once through the constructor and read through
 * getters, and only the internal id can be changed afterwards.
 */
package speech.sdk;

/**
 * Entity of table "ITEM" (ItemDao): the watch's sport summary rows.
 */
public class Item {
    /**
     * Boxed, so it may be null, unlike most columns; setInternalid is the only setter in the
     * class.
     */
    private Long internalid;
    private String id;
    private boolean isSync;
    private boolean deleted;
    /**
     * startTime, endTime and timestamp are boxed and may be null, while time is a primitive long
     * that defaults to 0.
     */
    private Long startTime;
    private Long endTime;
    private Long timestamp;
    private float kilo;
    private float speed;
    private float pace;
    private int calorie;
    private int step;
    private int heart;
    private long time;
    private float targetValue;
    private int targetType;
    private int exercise;
    private String accountId;

    /**
     * Takes all eighteen columns in field order. The compiler cannot tell apart neighbours of the
     * same type, such as kilo, speed and pace or calorie, step and heart, so the argument order
     * must match exactly.
     */
    public Item(Long internalid, String id, boolean isSync, boolean deleted, Long startTime, Long endTime, Long timestamp, float kilo, float speed, float pace, int calorie, int step, int heart, long time, float targetValue, int targetType, int exercise, String accountId) {
        this.internalid = internalid;
        this.id = id;
        this.isSync = isSync;
        this.deleted = deleted;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timestamp = timestamp;
        this.kilo = kilo;
        this.speed = speed;
        this.pace = pace;
        this.calorie = calorie;
        this.step = step;
        this.heart = heart;
        this.time = time;
        this.targetValue = targetValue;
        this.targetType = targetType;
        this.exercise = exercise;
        this.accountId = accountId;
    }

    public Long getInternalid() {
        return internalid;
    }

    public String getId() {
        return id;
    }

    public boolean isSync() {
        return isSync;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public float getKilo() {
        return kilo;
    }

    public float getSpeed() {
        return speed;
    }

    public float getPace() {
        return pace;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getStep() {
        return step;
    }

    public int getHeart() {
        return heart;
    }

    public long getTime() {
        return time;
    }

    public float getTargetValue() {
        return targetValue;
    }

    public int getTargetType() {
        return targetType;
    }

    public int getExercise() {
        return exercise;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Changes only the internal id, leaving every other column as constructed.
     */
    public void setInternalid(Long internalid) {
        this.internalid = internalid;
    }
}
