/*
 * Rebuilds the per-day accumulators from the store on each refresh. refresh reads step sections
 * and then distance summaries up to the last second of the current day. It groups each sample into
 * a fresh map keyed by day start, computes every bucket's totals and then swaps the map in under
 * the lock. getBuckets therefore returns either the old or the new complete map. The window from
 * setWindow is copied into each bucket a sample touches, so it should be set before refresh.
 */
package speech.sdk;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.concurrent.TimeUnit;

public class DataSourceManager {
  @NonNull
  private final HealthDataStore2 source;
  private int startTime = 0;

  private int windowStart;
  private int windowEnd;

  private SparseArray<DailyAccumulator> buckets = new SparseArray<>();
  private final Object lock = new Object();

  public DataSourceManager(@NonNull HealthDataStore2 src) {
    source = src;
  }

  public void setWindow(int start, int end) {
    windowStart = start;
    windowEnd = end;
  }


  @NonNull
  public SparseArray<DailyAccumulator> getBuckets() {
    synchronized (lock) {
      return buckets;
    }
  }


  public void refresh() {
    final long stamp = SystemClock.elapsedRealtime();
    final SparseArray<DailyAccumulator> all = new SparseArray<>();
    long time = System.currentTimeMillis();
    int start;
    // data until end of day
    start = DateUtils.startOfDay((int) TimeUnit.MILLISECONDS.toSeconds(time)) + DateUtils.DAY_SECONDS - 1;
    for (StepSample step : source.getSectionsInRange(startTime, start)) {
      if (isAfterStart(step.timestamp)) {
        final DailyAccumulator target = getOrCreateBucket(all, step.timestamp);
        target.addStepSample(step);
      }
    }

    for (DistanceSample2 distance : source.getSummariesInRange(startTime, start)) {
      if (isAfterStart(distance.timestamp)) {
        final DailyAccumulator target = getOrCreateBucket(all, distance.timestamp);
        target.addDistanceSample(distance);
      }
    }

    // Totals are computed before publishing, so the map readers get already carries them.
    for (int i = 0; i < all.size(); i++) {
      all.valueAt(i).computeTotals();
    }

    // Only the reference swap is guarded; the new map is not modified after it is published.
    synchronized (lock) {
      buckets = all;
    }

    Logger.log("health.DataSource",
        "refresh finished, took %.1f s", (SystemClock.elapsedRealtime() - stamp) / 1000f
    );
  }

  private boolean isAfterStart(int t) {
    return startTime <= t;
  }

  @NonNull
  private DailyAccumulator getOrCreateBucket(
      SparseArray<DailyAccumulator> all, int time
  ) {
    final int dayKey = DateUtils.startOfDay(time);
    DailyAccumulator bucket = all.get(dayKey);
    if (bucket == null) {
      bucket = new DailyAccumulator(dayKey);
      all.put(dayKey, bucket);
    }
    // This runs on every lookup, so a bucket holds the window that was current during this
    // refresh.
    bucket.setHourRange(windowStart, windowEnd);
    return bucket;
  }
}
