/*
 * Folds one day's step, exercise and distance samples into per-minute maxima, per-hour step sums
 * and daily totals. Both add methods drop samples whose second timestamp falls outside the day
 * starting at dayKey. setHourRange should be called before samples arrive, because only hours
 * inside that range feed the hourly sums. computeTotals must run after the samples are added to
 * fill the step, exercise and active totals that getTotal and the default branch of getSparseArray
 * read.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.torsazo.health.core.data.pojo.DataType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DailyAccumulator {
  private final int dayKey;
  /**
   * Keyed by the minute's start in epoch seconds; each value is the largest step count seen for
   * that minute.
   */
  private final SparseIntArray stepsByTime = new SparseIntArray();
  private final SparseIntArray exerciseByTime = new SparseIntArray();
  /**
   * Keyed by the hour's start in epoch seconds; holds entries only for hours inside the inclusive
   * startHour..endHour range.
   */
  private final SparseIntArray activeByHour = new SparseIntArray();
  private final Map<DataType, Integer> totals = new HashMap<>(DataType.values().length);
  private int lastDistanceTime;

  private int startHour;
  private int endHour;

  public DailyAccumulator(int dailyKey) {
    dayKey = dailyKey;
  }

  public int getDayKey() {
    return dayKey;
  }

  public void setHourRange(int start, int end) {
    startHour = start;
    endHour = end;
  }

  @NonNull
  public SparseIntArray getSparseArray(@NonNull DataType type) {
    switch (type) {
      case Step:
        return stepsByTime;
      case Exercise:
        return exerciseByTime;
      case Active:
        return activeByHour;
      default:
        // Other types are wrapped as a new one-entry array keyed 0, while the three arrays above
        // are returned live.
        final SparseIntArray array = new SparseIntArray(1);
        array.append(0, getTotal(type));
        return array;
    }
  }

  public int getTotal(@NonNull DataType type) {
    // A type never stored reads as 0, as Step does before computeTotals runs.
    return totals.containsKey(type) ? totals.get(type) : 0;
  }

  void addStepSample(StepSample sample) {
    if (!isInDay(sample.timestamp)) {
      return;
    }
    final Calendar time = Calendar.getInstance();
    time.setTimeInMillis(TimeUnit.SECONDS.toMillis(sample.timestamp));
    final Calendar minute = DateUtils.truncateToMinute(time);

    final int timeKey = (int) TimeUnit.MILLISECONDS.toSeconds(
            minute.getTimeInMillis());
    // The same Calendar is reused, so zeroing the minute turns the minute key's time into the
    // hour's start.
    minute.set(Calendar.MINUTE, 0);
    final int hourKey = (int) TimeUnit.MILLISECONDS.toSeconds(
            minute.getTimeInMillis());
    final int hour = minute.get(Calendar.HOUR_OF_DAY);

    int value;
    if (sample.steps > 0) {
      final int previous = stepsByTime.get(timeKey);
      // Example: a minute holding 30 that gets a sample of 40 becomes 40 and adds 10 to its hour;
      // a later sample of 20 changes neither.
      value = Math.max(sample.steps, previous);
      stepsByTime.append(timeKey, value);
      if (hour >= startHour && hour <= endHour) {
        // The hour entry adds this minute's growth, so it holds the sum of the hour's minute maxima.
        activeByHour.append(hourKey, activeByHour.get(hourKey) + value - previous);
      }
    }
    if (sample.exerciseMinutes > 0) {
      // Exercise keeps only the per-minute maximum and has no hourly sum.
      value = Math.max(sample.exerciseMinutes, exerciseByTime.get(timeKey));
      exerciseByTime.append(timeKey, value);
    }
  }

  /**
   * Totals come from the stored maxima, so they must be recomputed after any new samples.
   */
  void computeTotals() {
    int steps = 0, exercise = 0, active = 0;
    int value, i;
    for (i = 0; i < stepsByTime.size(); i++) {
      steps += stepsByTime.valueAt(i);
    }
    for (i = 0; i < exerciseByTime.size(); i++) {
      exercise += exerciseByTime.valueAt(i);
    }
    for (i = 0; i < activeByHour.size(); i++) {
      value = activeByHour.valueAt(i);
      // an hour counts as active from 250 steps on
      if (value >= 250) {
        active++;
      }
    }

    totals.put(DataType.Step, steps);
    totals.put(DataType.Exercise, exercise);
    totals.put(DataType.Active, active);
  }

  void addDistanceSample(@NonNull DistanceSample2 sample) {
    if (!isInDay(sample.timestamp)) {
      return;
    }
    // Each in-day sample overwrites the previous one, so the last one added wins; the cast drops
    // the calorie fraction.
    totals.put(DataType.Calorie, (int) sample.calorie);
    totals.put(DataType.Distance, sample.distance);
    lastDistanceTime = sample.timestamp;
  }

  private boolean isInDay(long timestamp) {
    // The range is half-open: dayKey itself is inside, and dayKey plus one day starts the next
    // bucket.
    return dayKey <= timestamp && timestamp < dayKey + DateUtils.DAY_SECONDS;
  }

}
