/*
 * Mutable bag of per-sport figures, lists and indexes, with no logic of its own.
 */
package speech.sdk;

import java.util.ArrayList;
import java.util.List;

public class SportStats {
    public float altitude;
    public int cadence;
    public int calories;
    public float distance;
    public int duration;
    public List<Integer> heartRates;
    public int maxHeartRate;
    public float maxSpeed;
    public int minHeartRate;
    public float minSpeed;
    public int pace;
    public int restingRate;
    public float speed;
    public float avgSpeed;
    public int sampleCount;
    public List<Integer> timestamps;
    public int maxAltitudeIndex;
    public float avgAltitude;
    public int maxHeartRateIndex;
    public int avgHeartRate;
    public int fatBurnMinutes;
    public int aerobicMinutes;
    public List<Integer> fatBurnBreaks;
    public List<Integer> aerobicBreaks;

    /**
     * 构造方法.
     */
    public SportStats() {
        this.timestamps = new ArrayList();
        this.heartRates = new ArrayList();
    }
}
