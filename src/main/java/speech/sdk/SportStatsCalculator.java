/*
 * Computes workout statistics into a caller-supplied SportStats: speed minimum, maximum and mean,
 * averages over positive samples, the altitude peak, and heart-rate extremes with time spent in
 * the fat-burn and aerobic zones. The heart-rate pass also rewrites the sample list, inserting a
 * boundary sample at each zone change so every zone segment starts and ends on its own point, and
 * stores the adjusted indices.
 */
package speech.sdk;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SportStatsCalculator {
  /**
   * Reads each segment's startValue; an empty list leaves avgSpeed NaN from 0 / 0, minSpeed at
   * Float.MAX_VALUE and maxSpeed at 0.
   */
  public static void calcSpeedStats(List<Segment> tasks, SportStats statsOut) {
    float sum = 0;
    float min = Float.MAX_VALUE;
    float max = 0;
    for (Segment task : tasks) {
      final float val = task.startValue;
      sum += val;
      if (val < min) min = val;
      if (val > max) max = val;
    }
    statsOut.avgSpeed = sum / tasks.size();
    statsOut.minSpeed = min;
    statsOut.maxSpeed = max;
  }

  private static boolean hasPositiveValue(TimedSample raw) {
    return Double.compare(raw.getValue(), 0.0) > 0;
  }

  /**
   * Averages only positive values, so zeros act as gaps: {0, 60, 80} gives 70; with no positive
   * value the result is 0.
   */
  private static float calcAverage(List<? extends TimedSample> rawSamples) {
    float result = 0;
    int count = 0;
    for (TimedSample raw : rawSamples) {
      if (hasPositiveValue(raw)) {
        result += raw.getValue();
        count++;
      }
    }
    if (count > 0) {
      result /= count;
    }
    return result;
  }

  public static void calcRoundedAverage(List<PaceSample> rawSamples, SportStats statsOut) {
    statsOut.pace = Math.round(calcAverage(rawSamples));
  }

  public static void calcAverageInto(List<DistanceSample> rawSamples, SportStats statsOut) {
    statsOut.distance = calcAverage(rawSamples);
  }

  /**
   * Keeps the first index of the strictly largest rawValue; with no positive value both the
   * altitude and its index stay 0.
   */
  public static void calcPeak(List<TimedRawSample> rawSamples, SportStats statsOut) {
    float max = 0;
    int maxIndex = 0;
    int index = 0;
    final int len = rawSamples.size();
    for (; index < len; index++) {
      TimedRawSample e = rawSamples.get(index);
      if (e.rawValue > max) {
        max = e.rawValue;
        maxIndex = index;
      }
    }
    statsOut.maxAltitudeIndex = maxIndex;
    statsOut.altitude = max;
    statsOut.avgAltitude = calcAverage(rawSamples);
  }

  /**
   * Mutates and returns the given list, which must be modifiable. Each zone list holds alternating
   * entry and exit indices: the entry is the first sample in the zone, the exit the first sample
   * after it, and a zone still open at the end closes at the last index, so levels REST, FAT_BURN,
   * FAT_BURN give fat-burn changes [1, 2].
   */
  public static List<LevelSample> calcHeartRateZones(List<LevelSample> rawSamples, int age,
                                                     SportStats statsOut) {
    final List<Integer> fatBurnChanges = new ArrayList<>();
    final List<Integer> aerobicChanges = new ArrayList<>();
    final int size = rawSamples.size();
    final int firstIndex = 0;
    final int lastIndex = rawSamples.size() - 1;
    int endIndex = firstIndex;
    // With a single sample the minimum starts at 0.
    int minHeartRate = rawSamples.size() > 1 ? rawSamples.get(firstIndex).value : 0;
    int maxHeartRate = 0;
    boolean inFatBurn = false;
    boolean inAerobic = false;
    for (int index = 0; index < size; index++) {
      LevelSample raw = rawSamples.get(index);
      int heartRate = raw.value;
      HeartRateLevel level = raw.level;
      // The strict comparison keeps the earliest sample of the peak.
      if (heartRate > maxHeartRate) {
        maxHeartRate = heartRate;
        endIndex = index;
      }
      if (heartRate < minHeartRate) {
        minHeartRate = heartRate;
      }

      if (inFatBurn) {
        if (level != HeartRateLevel.FAT_BURN) {
          inFatBurn = false;
          fatBurnChanges.add(index);
        }
      } else if (level == HeartRateLevel.FAT_BURN) {
        inFatBurn = true;
        fatBurnChanges.add(index);
      }

      if (inAerobic) {
        if (level != HeartRateLevel.AEROBIC) {
          inAerobic = false;
          aerobicChanges.add(index);
        }
      } else if (level == HeartRateLevel.AEROBIC) {
        inAerobic = true;
        aerobicChanges.add(index);
      }
    }
    if (inAerobic) {
      aerobicChanges.add(lastIndex);
    }
    if (inFatBurn) {
      fatBurnChanges.add(lastIndex);
    }
    statsOut.maxHeartRateIndex = endIndex;
    statsOut.maxHeartRate = maxHeartRate;
    statsOut.minHeartRate = minHeartRate;
    statsOut.avgHeartRate = (int) calcAverage(rawSamples);

    // normalize the changes, insert breaks to keep levels consecutive
    final Set<Integer> breakSet = new HashSet<>();
    breakSet.addAll(fatBurnChanges);
    breakSet.addAll(aerobicChanges);
    final List<Integer> breaks = new ArrayList<>(breakSet);
    Collections.sort(breaks);
    // With fewer than two distinct breaks the list is returned untouched and the zone minutes and
    // break lists in statsOut are not written.
    if (breaks.size() < 2) return rawSamples;
    int flags = 0;
    // flags counts breaks at or before the peak, that is, inserted samples that land ahead of it;
    // with breaks [2, 5] and the peak at 3 the peak moves to 4.
    for (; flags < breaks.size(); flags++) {
      if (statsOut.maxHeartRateIndex < breaks.get(flags)) {
        break;
      }
    }
    statsOut.maxHeartRateIndex += flags;
    // insert broken samples
    for (int index = breaks.size() - 1; index >= 0; index--) {
      final int breakIndex = breaks.get(index);
      // A break at index 0 has no previous sample to interpolate with, so the first sample is
      // duplicated instead.
      if (breakIndex <= 0) {
        rawSamples.add(0, rawSamples.get(0));
      } else if (breakIndex > lastIndex) {
        rawSamples.add(size, rawSamples.get(lastIndex));
      } else {
        // insert interpolated heart rates!
        final LevelSample interpolated = interpolateSample(
            rawSamples.get(breakIndex - 1),
            rawSamples.get(breakIndex), age);
        rawSamples.add(breakIndex, interpolated);
      }
    }
    // update indices
    final int[] fatBurnChanges1 = new int[fatBurnChanges.size()];
    for (int index = 0; index < fatBurnChanges1.length; index++) {
      fatBurnChanges1[index] = breaks.indexOf(fatBurnChanges.get(index));
    }
    final int[] aerobicIndices = new int[aerobicChanges.size()];
    for (int index = 0; index < aerobicIndices.length; index++) {
      aerobicIndices[index] = breaks.indexOf(aerobicChanges.get(index));
    }
    for (int index = 0; index < breaks.size(); index++) {
      breaks.set(index, breaks.get(index) + index);
    }
    for (int index = 0; index < fatBurnChanges1.length; index++) {
      fatBurnChanges.set(index, breaks.get(fatBurnChanges1[index]));
    }
    for (int index = 0; index < aerobicIndices.length; index++) {
      aerobicChanges.set(index, breaks.get(aerobicIndices[index]));
    }

    // statistics for fat burn and aerobic exercise
    long duration = 0;
    // Elements are read as (entry, exit) pairs; a trailing unmatched element is ignored.
    final int fatEnd = fatBurnChanges.size() - (fatBurnChanges.size() % 2);
    for (int index = 0; index < fatEnd; index += 2) {
      long a = rawSamples.get(fatBurnChanges.get(index + 1)).timestamp;
      long b = rawSamples.get(fatBurnChanges.get(index)).timestamp;
      duration += a - b;
    }
    // Milliseconds are truncated to whole minutes, e.g. 150000 ms counts as 2.
    statsOut.fatBurnMinutes = (int) (duration / 1000 / 60);
    duration = 0;
    final int aerobicEnd = aerobicChanges.size() - (aerobicChanges.size() % 2);
    for (int index = 0; index < aerobicEnd; index += 2) {
      final long a = rawSamples.get(aerobicChanges.get(index + 1)).timestamp;
      final long b = rawSamples.get(aerobicChanges.get(index)).timestamp;
      duration += a - b;
    }
    statsOut.aerobicMinutes = (int) (duration / 1000 / 60);
    statsOut.fatBurnBreaks = fatBurnChanges;
    statsOut.aerobicBreaks = aerobicChanges;
    return rawSamples;
  }

  /**
   * Places the synthetic sample at a zone threshold the heart rate crossed between the two
   * samples, falling back to their integer mean; the timestamp is the midpoint and the level is
   * recomputed for the chosen rate.
   */
  private static LevelSample interpolateSample(LevelSample sample1,
                                               LevelSample sample2, int age) {
    final int hr1 = sample1.value;
    final int hr2 = sample2.value;
    final int[] targetHeartRates = {
        HeartRateLevel.startHeartRateOf(HeartRateLevel.FAT_BURN, age),
        HeartRateLevel.startHeartRateOf(HeartRateLevel.AEROBIC, age),
        HeartRateLevel.startHeartRateOf(HeartRateLevel.ANAEROBIC, age),
    };
    int heartRate = -1;
    for (int target : targetHeartRates) {
      // pick the zone threshold crossed between the two samples
      if ((hr1 - target) * (hr2 - target) <= 0) {
        heartRate = target;
      }
    }
    if (heartRate < 0) {
      // use the average of (hr1, hr2) as interpolated heart rate
      heartRate = (hr1 + hr2) / 2;
    }
    final long timestamp = sample1.timestamp + sample2.timestamp;
    return new LevelSample(timestamp / 2, heartRate, HeartRateLevel.levelOf(heartRate, age));
  }
}
