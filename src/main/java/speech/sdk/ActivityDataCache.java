/*
 * Keeps one shared cache of about a year of daily activity summaries and per-day heart-rate
 * statistics, and turns them into chart series for a day, a week or a month. initRanges builds the
 * calendar index: local midnights from one year ago to now, plus Monday-to-Sunday week ranges and
 * month ranges of indices into that list, and every public query takes an index into these lists.
 * The first listener subscribes to the data source, the last one unsubscribes and clears the
 * cache, and queries return empty results until onDataLoaded sets the loaded flag. Hourly
 * heart-rate stats are computed on a handler thread and read under a lock, and the range getters
 * rebuild everything once the calendar day changes.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torsazo.companion.R;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.core.data.pojo.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityDataCache {




  /**
   * Holds one day's chart series in final fields; the no-argument form, with empty lists, is what
   * getChartData returns before data has loaded.
   */
  public static class ChartData {
    public final List<Recorder.Item> steps;
    public final List<Recorder.Item> exerciseMinutes;
    public final List<Integer> activeHours;
    public final List<Recorder.Item> hourlyItems;
    /**
     * getChartData fills this with the heart-rate stats' average, or 0 when no stats are cached
     * for the day.
     */
    public final int selectedHour;

    public ChartData() {
      steps = Collections.emptyList();
      exerciseMinutes = Collections.emptyList();
      activeHours = Collections.emptyList();
      hourlyItems = Collections.emptyList();
      selectedHour = 0;
    }

    public ChartData(List<Recorder.Item> steps, List<Recorder.Item> exerciseMinutes, List<Integer> activeHours,
                     List<Recorder.Item> hourlyItems, int selectedHour) {
      this.steps = steps;
      this.exerciseMinutes = exerciseMinutes;
      this.activeHours = activeHours;
      this.hourlyItems = hourlyItems;
      this.selectedHour = selectedHour;
    }
  }

  /**
   * Start and end epoch milliseconds of one week; endTime stays 0 until a Sunday closes the week,
   * which initRanges checks afterwards.
   */
  public static class TimeRange {

    public long startTime = 0;

    public long endTime = 0;
  }

  /**
   * Inclusive indices into dayStarts for one week or month; an endIndex of 0 marks a range that
   * has not been closed yet.
   */
  public static class IndexRange {
    int startIndex = 0;
    int endIndex = 0;
  }


  /**
   * Receives true when a load starts and false when the summaries arrive.
   */
  public interface LoadingListener {
    void setLoadingIndicator(boolean loading);
  }

  private final TimeChangeAwareCache dataSource;

  private final List<LoadingListener> listeners = new ArrayList<>();

  /**
   * Set only by onDataLoaded; startLoading, stopLoading and a change of day clear it.
   */
  private boolean loaded = false;



  private boolean exerciseFound;


  /**
   * Keyed by day start in epoch seconds cast to int, the key getDayData computes; each delivery
   * replaces it with a copy.
   */
  private SparseArray<DailyAccumulator> dayData = new SparseArray<>();

  /**
   * Uses the same seconds key; loadHourly writes it on the handler thread, so every access locks
   * on this array.
   */
  private final SparseArray<HeartRateAnalyzer.HeartRateStats> hourData = new SparseArray<>();

  /**
   * refreshIfStale compares the calendar day of this time with today's.
   */
  private long lastRefresh;




  /**
   * Local midnight of each day from one year ago through today, ascending; the fromFirstDay
   * parameters are indices into this list.
   */
  private List<Long> dayStarts;


  /**
   * Time of each month's last day as the walk reaches it, plus the current time for the unfinished
   * month.
   */
  private List<Long> monthEnds;

  private List<TimeRange> weeks;
  private List<IndexRange> weekRanges;
  private List<IndexRange> monthRanges;

  private Context context;

  private ObservationHandle<SparseArray<DailyAccumulator>> loadTask;

  private static ActivityDataCache instance;
  /**
   * Creates the single instance on first use; it keeps the application context, not the caller's.
   */
  public static ActivityDataCache getInstance(Context context) {
    if (instance == null) {
      instance = new ActivityDataCache(context);
    }
    return instance;
  }
  private ActivityDataCache(Context context) {
    this.context = context.getApplicationContext();
    this.dataSource = HealthConfigManager.getInstance();
    initRanges();
  }

  /**
   * Compares year and day of year in the default time zone.
   */
  private boolean isSameDay(long time1, long time2) {
    Calendar c1 = Calendar.getInstance();
    c1.setTimeInMillis(time1);
    Calendar c2 = Calendar.getInstance();
    c2.setTimeInMillis(time2);
    return c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
        && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
  }

  /**
   * After midnight the day list gains a day, so the ranges are rebuilt, cached data dropped and
   * the source asked to refresh its summaries.
   */
  private void refreshIfStale() {
    if (!isSameDay(lastRefresh, Calendar.getInstance().getTimeInMillis())) {
      initRanges();
      clearCache();
      loaded = false;
      dataSource.refreshSummaries();
    }
  }

  public List<Long> getDayStarts() {
    refreshIfStale();
    return dayStarts;
  }

  public List<Long> getMonthEnds() {
    refreshIfStale();
    return monthEnds;
  }

  public List<TimeRange> getWeeks() {
    refreshIfStale();
    return weeks;
  }

  /**
   * Only the first listener starts a load; listeners added later get no loading-indicator call
   * until the data arrives.
   */
  public void addListener(@NonNull LoadingListener listener) {
    boolean needStartLoading = listeners.isEmpty();
    listeners.add(listener);
    if (needStartLoading) {
      startLoading();
    }
  }

  /**
   * When the last listener leaves, the subscription ends and the cache is emptied.
   */
  public void removeListener(@NonNull LoadingListener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty()) {
      stopLoading();
    }
  }

  private void startLoading() {
    loaded = false;
    for (LoadingListener l : listeners) {
      l.setLoadingIndicator(true);
    }
    // The handle is kept so stopLoading can unsubscribe.
    loadTask = Observables.subscribe(dataSource.getSummaries(), this::onDataLoaded);
  }


  /**
   * Stores a copy of the delivered array, records whether any day has exercise, and turns off
   * every listener's indicator.
   */
  private void onDataLoaded(Observable2<SparseArray<DailyAccumulator>> request, SparseArray<DailyAccumulator> data) {
    Logger.debug(
        "health.presenter",
        "get %d days data",
        data.size());
    this.dayData = data.clone();
    this.loaded = true;
    this.exerciseFound = hasExercise(data);
    for (LoadingListener l : listeners) {
      l.setLoadingIndicator(false);
    }
  }

  private void stopLoading() {
    clearCache();
    loaded = false;
    loadTask.unsubscribe();
  }

  /**
   * hourData is cleared under its lock because loadHourly may be appending on the handler thread.
   */
  private void clearCache() {
    dayData.clear();
    synchronized (hourData) {
      hourData.clear();
    }
    this.exerciseFound = false;
  }


  /**
   * True when loaded data has exercise or the subscription config lists either motion-sensor
   * capability string.
   */
  public boolean hasExerciseData() {
    return exerciseFound || hasSensorCapability();
  }

  private boolean hasSensorCapability() {
    SubscriptionConfig config = HealthMessenger.getInstance().getSubscriptionConfig(context);
    final String capTicMotion = context.getString(R.string.watch_capability_sensor_tic_motion);
    final String capActRecognition =
        context.getString(R.string.watch_capability_sensor_act_recognition);
    return config.hasIndex(capTicMotion) || config.hasIndex(capActRecognition);
  }

  /**
   * Returns null before loading or when that day has no summary; otherwise its Distance, Calorie
   * and Exercise totals.
   */
  public DaySummary getDaySummary(int fromFirstDay) {
    if (!loaded) {
      return null;
    }
    DailyAccumulator data = getDayData(fromFirstDay);
    if (data == null) {
      return null;
    }
    return new DaySummary(
        data.getTotal(DataType.Distance),
        data.getTotal(DataType.Calorie),
        data.getTotal(DataType.Exercise));
  }

  /**
   * The work runs later on the handler, so a getChartData call made before it finishes returns no
   * hourly items.
   */
  public void requestHourly(int fromFirstDay) {
    final long startTime = dayStarts.get(fromFirstDay);

    HealthDataManager.getInstance().getHandler().post(() -> loadHourly(startTime));
  }

  /**
   * Queries the 24 hours from the day's start; no samples means no entry, so getHourData keeps
   * returning null for that day.
   */
  private void loadHourly(long startTime) {
    List<HeartRateSample> samples =
        HealthDataManager
            .getInstance()
            .getHeartRateStore()
            .query(startTime, startTime + TimeUnit.HOURS.toMillis(24));
    if (samples.isEmpty()) {
      return;
    }
    HeartRateAnalyzer analyzer = new HeartRateAnalyzer();
    HeartRateAnalyzer.HeartRateStats stats = analyzer.analyze(samples);
    int keyOfSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);
    synchronized (hourData) {
      hourData.append(keyOfSeconds, stats);
    }
  }

  /**
   * Builds half-hour step and exercise series, the hours of day that count as active, and 24
   * hourly heart-rate items indexed 0 to 23.
   */
  public ChartData getChartData(int fromFirstDay) {
    if (!loaded) {
      return new ChartData();
    }
    final List<Recorder.Item> steps = new ArrayList<>();
    final List<Recorder.Item> exerciseMinutes = new ArrayList<>();
    final List<Integer> activeHours = new ArrayList<>();
    final List<Recorder.Item> hourlyItems = new ArrayList<>();

    DailyAccumulator dayData = getDayData(fromFirstDay);
    HeartRateAnalyzer.HeartRateStats stats = getHourData(fromFirstDay);
    if (dayData != null) {
      collectItems(dayData, DataType.Step, steps);
      collectItems(dayData, DataType.Exercise, exerciseMinutes);

      SparseIntArray activeItems = dayData.getSparseArray(DataType.Active);
      Calendar c = Calendar.getInstance();
      // Active keys are epoch seconds, turned into local hour of day; a key at 14:05 gives hour
      // 14.
      for (int i = 0; i < activeItems.size(); i++) {
        final int time = activeItems.keyAt(i);
        final long timeMillis = TimeUnit.SECONDS.toMillis(time);
        c.setTimeInMillis(timeMillis);
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        final int value = activeItems.valueAt(i);
        // An hour counts as active once its value reaches 250.
        if (value >= 250) {
          activeHours.add(hourOfDay);
        }
      }
    }

    int average = 0;
    if (stats != null) {
      // Reads indices 0 to 23, so hourlyValues needs at least 24 entries.
      for(int i = 0; i < 24; i++){
        hourlyItems.add(
                new Recorder.Item(i, stats.hourlyValues[i])
        );
      }
      average = stats.average;
    }
    return new ChartData(steps, exerciseMinutes, activeHours, hourlyItems, average);

  }

  /**
   * Appends to the caller's lists without clearing them; item times count days from the week's
   * first day, 0 to 6 for a full week.
   */
  public void fillWeek(
      List<Recorder.Item> steps,
      List<Recorder.Item> exerciseMinutes,
      List<Recorder.Item> activeHours,
      List<Recorder.Item> hourly,
      int week) {
    if(!loaded){
      return;
    }
    IndexRange weekRange = weekRanges.get(week);
    int lastDayInWeek = weekRange.endIndex;
    int firstDayInWeek = weekRange.startIndex;
    fillRange(steps, exerciseMinutes, activeHours, hourly, lastDayInWeek, firstDayInWeek);
  }

  /**
   * Same as fillWeek, with the month's index range; a 31-day month gives item times 0 to 30.
   */
  public void fillMonth(
      List<Recorder.Item> steps,
      List<Recorder.Item> exerciseMinutes,
      List<Recorder.Item> activeHours,
      List<Recorder.Item> hourly,
      int month) {
    if(!loaded){
      return;
    }

    IndexRange monthRange = monthRanges.get(month);
    int lastDay = monthRange.endIndex;
    int firstDay = monthRange.startIndex;
    fillRange(steps, exerciseMinutes, activeHours, hourly, lastDay, firstDay);
  }



  /**
   * For each day from firstDay to lastDay inclusive, appends step, exercise and Active totals,
   * with 0 for days without a summary; hourly then gets one average heart rate per day that has
   * samples, so days without samples are absent there.
   */
  private void fillRange(List<Recorder.Item> steps,
                         List<Recorder.Item> exerciseMinutes,
                         List<Recorder.Item> activeHours,
                         List<Recorder.Item> hourly, int lastDay, int firstDay) {
    for (int i = firstDay; i <= lastDay; i++) {
      Recorder.Item stepItem = new Recorder.Item();
      Recorder.Item exerciseItem = new Recorder.Item();
      Recorder.Item activeItem = new Recorder.Item();
      final int index = i - firstDay;
      activeItem.time = index;
      exerciseItem.time = index;
      stepItem.time = index;

      DailyAccumulator dayData = getDayData(i);
      if (dayData == null) {
        activeItem.value = 0;
        exerciseItem.value = 0;
        stepItem.value = 0;
      } else {
        stepItem.value = dayData.getTotal(DataType.Step);
        exerciseItem.value = dayData.getTotal(DataType.Exercise);
        activeItem.value = dayData.getTotal(DataType.Active);
      }
      // Runs on every exercise item, zero-filled ones included.
      exerciseItem.value = TimeUtils.toMinutes(exerciseItem.value);
      steps.add(stepItem);
      exerciseMinutes.add(exerciseItem);
      activeHours.add(activeItem);
    }
    final long startTime = dayStarts.get(firstDay);
    // The window runs from the first day's midnight to 24 hours after the last day's start.
    final long endTime = dayStarts.get(lastDay) + TimeUnit.HOURS.toMillis(24);

    // Average the heart rate samples of each day in the range.
    int currentDay = 0;
    float sum = 0;
    int count = 0;
    for (HeartRateSample sample : HealthDataManager
            .getInstance()
            .getHeartRateStore()
            .query(startTime, endTime)) {
      final long time = sample.timestamp;
      // Whole hours since the window start divided by 24; a sample 50 hours in gives day 2.
      final int day = (int) (TimeUnit.MILLISECONDS.toHours(time - startTime) / 24);
      // Samples are grouped in runs with the same day index; the first run starts at day 0 with
      // count 0, so if the first sample is on day 3, nothing is written and the run moves to day
      // 3.
      if (day == currentDay) {
        sum += sample.heartRate;
        count++;
      } else {
        if (count > 0) {
          final int averageHeartRate = Math.round(sum / count);
          hourly.add(new Recorder.Item(currentDay, averageHeartRate));
        }
        currentDay = day;
        sum = sample.heartRate;
        count = 1;
      }
    }
    // Writes the last run, which the loop never closes.
    if (count > 0) {
      final int averageHeartRate = Math.round(sum / count);
      hourly.add(new Recorder.Item(currentDay, averageHeartRate));
    }
  }

  /**
   * Goes through getDayStarts so a day change rebuilds the ranges first; null when today has no
   * cached summary.
   */
  public DailyAccumulator getLatestDay() {
    DailyAccumulator day = getDayData(getDayStarts().size() -1);
    return day;
  }

  /**
   * The key is the day start in seconds: a start of 1,700,000,000,000 ms gives key 1,700,000,000.
   */
  private DailyAccumulator getDayData(int fromFirstDay) {
    final long startTime = dayStarts.get(fromFirstDay);
    final int keyOfSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);
    return dayData.get(keyOfSeconds);
  }

  private HeartRateAnalyzer.HeartRateStats getHourData(int firstDay) {
    final long startTime = dayStarts.get(firstDay);
    final int keyOfSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);
    synchronized (hourData) {
      return hourData.get(keyOfSeconds);
    }
  }

  // Items are placed in half-hour slots counted from the start of the day.
  private void collectItems(DailyAccumulator data, DataType dataType, List<Recorder.Item> items) {
    SparseIntArray stepItems = data.getSparseArray(dataType);
    for (int i = 0; i < stepItems.size(); i++) {
      final int rawTime = stepItems.keyAt(i);
      // Subtracting the day key gives seconds into the day; 5,400 seconds is 90 minutes, which is
      // slot 3.
      final long dayStart = rawTime - data.getDayKey();
      final int startMinutes = (int) TimeUnit.SECONDS.toMinutes(dayStart);
      final int index = startMinutes / 30;
      final int value = stepItems.valueAt(i);
      // Zero values add no item, so slots without data are left out.
      if (value > 0) {
        Recorder.Item item = new Recorder.Item();
        item.time = index;
        item.value = value;
        items.add(item);
      }
    }
  }

  /**
   * Walks day by day from local midnight one year ago until now: a Monday opens a week and a
   * Sunday closes it, the first of a month opens a month and its last day closes it. Ranges still
   * open at the end are closed at the last day index.
   */
  private void initRanges() {
    lastRefresh = System.currentTimeMillis();
    monthEnds = new ArrayList<>();
    weeks = new ArrayList<>();
    dayStarts = new ArrayList<>();
    weekRanges = new ArrayList<>();
    monthRanges = new ArrayList<>();

    Calendar end = Calendar.getInstance();
    Calendar loopDate = Calendar.getInstance();
    loopDate.add(Calendar.YEAR, -1);
    Calendar c = DateUtils.startOfDay(loopDate);
    TimeRange week = new TimeRange();
    IndexRange currentWeek = new IndexRange();
    IndexRange currentMonth = new IndexRange();
    // The days before the first Monday form a partial first week that starts at index 0.
    week.startTime = c.getTimeInMillis();
    while (c.before(end)) {
      long dayTime = c.getTimeInMillis();
      dayStarts.add(dayTime);
      int dayIndex = dayStarts.size() - 1;
      int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
      if (Calendar.MONDAY == dayOfWeek) {
        week = new TimeRange();
        week.startTime = c.getTimeInMillis();
        currentWeek = new IndexRange();
        currentWeek.startIndex = dayIndex;
      } else if (Calendar.SUNDAY == dayOfWeek) {
        week.endTime = c.getTimeInMillis();
        weeks.add(week);
        currentWeek.endIndex = dayIndex;
        weekRanges.add(currentWeek);
      }
      int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
      if (1 == dayOfMonth) {
        currentMonth = new IndexRange();
        currentMonth.startIndex = dayIndex;
      } else if (c.getActualMaximum(Calendar.DATE) == dayOfMonth) {
        currentMonth.endIndex = dayIndex;
        monthRanges.add(currentMonth);
        monthEnds.add(c.getTimeInMillis());
      }
      c.add(Calendar.DAY_OF_YEAR, 1);
    }
    if (week.endTime == 0) {
      Calendar thisWeek = Calendar.getInstance();
      thisWeek.setTimeInMillis(end.getTimeInMillis());
      // With Monday as first day, setting Sunday moves to the end of the current week instead of
      // its start, at the current time of day.
      thisWeek.setFirstDayOfWeek(Calendar.MONDAY);
      thisWeek.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
      week.endTime = thisWeek.getTimeInMillis();
      weeks.add(week);
    }
    if (currentWeek.endIndex == 0) {
      currentWeek.endIndex = dayStarts.size() - 1;
      weekRanges.add(currentWeek);
    }
    // The unfinished month ends at the last day index, and its month end is the current time.
    if (currentMonth.endIndex == 0) {
      currentMonth.endIndex = dayStarts.size() - 1;
      monthRanges.add(currentMonth);
      monthEnds.add(end.getTimeInMillis());
    }
  }

  /**
   * Stops at the first day whose Exercise total is above zero.
   */
  private boolean hasExercise(@NonNull SparseArray<DailyAccumulator> data) {
    boolean found = false;
    for (int i = 0; i < data.size(); i++) {
      final DailyAccumulator summary = data.valueAt(i);
      if (summary.getTotal(DataType.Exercise) > 0) {
        found = true;
        break;
      }
    }
    return found;
  }



}
