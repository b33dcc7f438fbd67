package speech.sdk;

/**
 * One day's totals for the health detail view: distance in metres, calories, and exercise time.
 */
public class DaySummary {
    public final int distance;
    public final int calories;
    public final int exercise;

    public DaySummary(int distance, int calories, int exercise) {
        this.distance = distance;
        this.calories = calories;
        this.exercise = exercise;
    }
}
