/*
 * Mutable holder for one local sample being converted for upload. Steps, distance and calories are
 * filled in per 30-minute sample. Timestamp and sourceId are int seconds, while startTime and
 * endTime are milliseconds.
 */
package speech.sdk;

public class HealthData {
    /**
     * Per-step calorie and distance ratios that computeRates derives from one day's local totals.
     */
    public static class Rate {
        public float calorieRate;
        public float distanceRate;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    private int sourceId;
    private int steps;
    private int type;
    /**
     * Seconds since the epoch, stored as an int to match the local sample store.
     */
    private int timestamp;
    /**
     * Epoch milliseconds, used directly as the data point's start.
     */
    private long startTime;
    private long endTime;
    private float heartRate;
    private float distance;
    private float calories;

    public float getHeartRate() {
        return heartRate;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }


    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
