/*
 * Reduces heart-rate samples to per-hour averages and the overall max, min and mean, skipping
 * readings that are not positive. The hourly running mean restarts whenever a valid sample's hour
 * of day differs from the previous one. A later run in the same hour therefore overwrites the
 * earlier value. Timestamps are treated as milliseconds.
 */
package speech.sdk;

import java.util.Calendar;
import java.util.List;

public class HeartRateAnalyzer {

  private static final String TAG = "heart.data.analyzer";

  private static int getHourOfDay(long datetime) {
    final Calendar dateTime = Calendar.getInstance();
    dateTime.setTimeInMillis(datetime);
    return dateTime.get(Calendar.HOUR_OF_DAY);
  }

  public HeartRateStats analyze(List<HeartRateSample> all) {
    final int[] hourly = new int[24];

    // -1 matches no hour, so the first valid sample always starts a new hourly run.
    int last = -1;
    float sum = 0, curSum = 0;
    int max = 0, min = 0, count = 0, curCount = 1;

    Logger.log(TAG, "get All hr size %d", all.size());

    for (int i = 0; i < all.size(); i++) {
      float hr = all.get(i).heartRate;
      long timestamp = all.get(i).timestamp;

      // 排除无效的数据
      if (hr <= 0) {
        continue;
      }

      if (last == getHourOfDay(timestamp)) {
        last = getHourOfDay(timestamp);
        curSum += hr;
        curCount += 1;
        // Example: 60 then 70 in the same hour gives curSum 130 and curCount 2, stored as 65.
        hourly[last] = Math.round(curSum / curCount);
      } else {
        last = getHourOfDay(timestamp);
        hourly[last] = Math.round(hr);
        curSum = hr;
        curCount = 1;
      }

      sum += hr;

      count += 1;

      // Both being 0 marks that no extrema have been seeded yet, so the first valid reading sets
      // both.
      if (min == 0 && max == 0) {
        min = Math.round(hr);
        max = Math.round(hr);
      } else {
        if (hr >= max) {
          max = Math.round(hr);
        }
        if (hr <= min) {
          min = Math.round(hr);
        }
      }
    }

    // With no valid samples, count is 0, so avg, max and min stay 0 and every hour stays 0.
    int avg = Math.round(count > 0 ? sum / count : 0);

    Logger.log(TAG, "get Max %d, min %d, avg %d", max, min, avg);

    return new HeartRateStats(hourly, max, min, avg);
  }


  public static class HeartRateStats {
    public final int[] hourlyValues;

    public final int max;
    public final int min;
    public final int average;

    private HeartRateStats(int[] avgByHour, int max, int min, int avg) {
      hourlyValues = avgByHour;
      this.max = max;
      this.min = min;
      average = avg;
    }
  }
}
