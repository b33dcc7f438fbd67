/*
 * Uploads the last month of locally recorded steps and heart rate to the fitness History API, and
 * reads back what is stored there. To find where to resume, the upload entry points take a read
 * result and start from the end time of its last point, or from one month ago when it is empty.
 * Steps are sent one local day at a time. Each day's distance and calories are estimated from that
 * day's per-step ratios. The day that is still running is deleted and re-inserted. Every read,
 * insert and delete targets the stream built by getDataSource, so the three must keep matching.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads and writes fitness history through HistoryClient. Step, distance and calorie uploads are
 * built from local step samples, and upload progress is kept through GoogleFitHelper2's setters.
 * Times here are in milliseconds, except the local sample stores, which take int seconds.
 */
public class GoogleFitHelper {

    private static final String TAG = "GoogleFitHelper";

    /**
     * Running totals shared between calls; computeRates zeroes them and then refills them on every
     * call, so they only hold the most recent day's sums.
     */
    private static float distanceSum;
    private static float calorieSum;

    /**
     * Builds the request with buildReadRequest and blocks on HistoryClient for the result, so
     * callers must not be on the main thread.
     */
    public static FitReadResult readData(Context context, long startCalTime, long endCalTime, DataType dataResource, int bucketNum) {
        DataReadRequest dataReadRequest = buildReadRequest(context, startCalTime, endCalTime, dataResource, bucketNum);
        return HistoryClient.getInstance().read(context, dataReadRequest);
    }

    /**
     * The single weight point covers the interval from one calendar day ago up to now.
     */
    public static void saveWeight( float weight) {
        Logger.debug(TAG, "begin to save user weight, value is:  " + weight);
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(new Date());
        long endTime = calDate.getTimeInMillis();
        calDate.add(Calendar.DAY_OF_YEAR, -1);
        long beginTime = calDate.getTimeInMillis();
        // The float is boxed to Float, so buildDataSet takes its float-values branch.
        DataSet dataSetWeight = buildDataSet(DataType.TYPE_WEIGHT, 0, weight, beginTime, endTime, TimeUnit.MILLISECONDS);
        FitStatus fitStatus = (FitStatus) HistoryClient.getInstance().execute(AppContext.get(), dataSetWeight);
        Logger.logFormat(TAG, "Insert weight status %s", fitStatus);
    }

    public static void saveHeight( float height) {
        Logger.debug(TAG, "begin to save user height, value is:  " + height);
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(new Date());
        long endTime = calDate.getTimeInMillis();
        calDate.add(Calendar.DAY_OF_YEAR, -1);
        long beginTime = calDate.getTimeInMillis();
        // height is given in centimetres and stored in metres
        DataSet dataSetHeight = buildDataSet(DataType.TYPE_HEIGHT, 0, (height / 100.0f), beginTime, endTime, TimeUnit.MILLISECONDS);
        FitStatus status = (FitStatus) HistoryClient.getInstance().execute(AppContext.get(), dataSetHeight);
        Logger.logFormat(TAG, "Insert height %s", status);
    }

    /**
     * The value must be a boxed Integer or Float: Integer goes to the int field, and anything else
     * is cast to Float, which throws for other types.
     */
    private static DataSet buildDataSet(DataType dataType, int valueType, Object value, long start, long end, TimeUnit timeUnit) {
        DataSet dataSet = DataSet.create(getDataSource(AppContext.get(), dataType));
        DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(start, end, timeUnit);
        dataSet.add(value instanceof Integer ? dataPoint.setIntValues(new int[]{((Integer) value).intValue()})
                : dataPoint.setFloatValues(new float[]{((Float) value).floatValue()}));
        return dataSet;
    }

    /**
     * Uses source type 1 for every data type. Activity segments get a fixed stream name, and every
     * other type gets an empty name, so buildDataSourceName picks the name. The same inputs
     * therefore always give the same stream.
     */
    public static DataSource getDataSource(Context context, DataType dataType) {
        return buildDataSource(context, 1, dataType == DataType.TYPE_ACTIVITY_SEGMENT ? "session_activity_segment" : "", dataType);
    }

    public static DataSource buildDataSource(Context context, int type, String name, DataType dataType) {
        if (dataType == null) {
            throw new IllegalArgumentException("the type can not be null");
        } else {
            com.google.android.gms.fitness.data.DataSource.Builder dataSourceBuilder = (new com.google.android.gms.fitness.data.DataSource.Builder())
                    .setAppPackageName(context.getPackageName())
                    .setType(type)
                    .setDataType(dataType);
            // An empty or null name falls back to the derived per-type stream name.
            if (TextUtils.isEmpty(name)) {
                dataSourceBuilder.setStreamName(buildDataSourceName(context, dataType));
            } else {
                dataSourceBuilder.setStreamName(name);
            }

            return dataSourceBuilder.build();
        }
    }

    private static String buildDataSourceName(Context context, DataType dataType) {
        // Arrays.toString on a one-element array puts the type's toString in square brackets,
        // appended straight after the package name.
        return context.getPackageName() + Arrays.toString(new DataType[]{dataType});
    }

    //通用的读取方法
    public static DataReadRequest buildReadRequest(@NonNull Context context,
                                                   long start, long end, DataType dataType, int bucketByTimeNum) {
        if (dataType == null) {
            throw new IllegalArgumentException("the type is illegal");
        } else {
            // This value is passed to setLimit, so it caps the number of points returned rather
            // than grouping them. Zero or a negative value reads the whole range with no limit.
            if (bucketByTimeNum > 0) {
                return (new com.google.android.gms.fitness.request.DataReadRequest.Builder())
                        .read(getDataSource(context, dataType))
                        .setLimit(bucketByTimeNum)
                        .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                        .build();
            } else {
                return (new com.google.android.gms.fitness.request.DataReadRequest.Builder())
                        .read(getDataSource(context, dataType))
                        .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                        .build();
            }
        }
    }

    /**
     * Moves the calendar to midnight of its current day in its own time zone. The date itself is
     * left unchanged.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Converts one local step sample into a HealthData per entry. Times are truncated to whole
     * seconds and cast to int for the local store.
     */
    private static List<HealthData> getLocalSteps(long beginTime, long endTime) {
        int endSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(endTime);
        int startSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(beginTime);
        // Each local sample is treated as covering 30 minutes (1800 s) from its timestamp.
        int delay = 60 * 30;
        List<HealthData> healthList = new ArrayList<>();
        Collection<StepSample> stepSections = HealthConfigManager.getConfig().getSectionsInRange(startSeconds, endSeconds);
        for (StepSample stepSample : stepSections) {
            int startTime = stepSample.timestamp;
            // The sample's exerciseMinutes value is stored as the type.
            int type = stepSample.exerciseMinutes;
            int step = stepSample.steps;
            HealthData healthData = new HealthData();
            healthData.setSourceId(startTime);
            healthData.setSteps(step);
            healthData.setType(type);
            healthData.setTimestamp(startTime);
            healthData.setStartTime(TimeUnit.SECONDS.toMillis(startTime));
            // A sample at 1000 s gets start 1,000,000 ms and end 2,800,000 ms.
            healthData.setEndTime(TimeUnit.SECONDS.toMillis(startTime + delay));
            healthList.add(healthData);
        }
        return healthList;
    }

    /**
     * Per-step ratios are computed over the whole local day: the window starts at midnight of
     * beginTime, even when beginTime is later in the day.
     */
    private static HealthData.Rate computeRates(long beginTime, long endTime) {
        distanceSum = 0.0f;
        calorieSum = 0.0f;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(beginTime);
        clearTimeOfDay(c);
        int startTime = (int) TimeUnit.MILLISECONDS.toSeconds(c.getTimeInMillis());
        int endTimeS = (int) TimeUnit.MILLISECONDS.toSeconds(endTime);
        Collection<StepSample> stepSections = HealthConfigManager.getConfig().getSectionsInRange(startTime, endTimeS);
        Collection<DistanceSample2> disSections = HealthConfigManager.getConfig().getSummariesInRange(startTime, endTimeS);

        Logger.debug(TAG, "query step & distance & calorie form local is:  " + TimeFormat.format(c.getTimeInMillis()) + "   " + TimeFormat.format(endTime) + "  stepSections size: " + stepSections.size() + "  disSections size: " + disSections.size());
        int sumSteps = 0;
        for (StepSample stepSample : stepSections) {
            if (stepSample != null) {
                sumSteps += stepSample.steps;
            }
        }
        for (DistanceSample2 distanceSample2 : disSections) {
            if (distanceSample2 != null) {
                distanceSum += distanceSample2.distance;
                calorieSum += distanceSample2.calorie;
            }
        }

        // With no steps there is nothing to divide by. Returning null makes insertOneDay upload
        // zero distance and calories.
        if (sumSteps == 0) {
            return null;
        }

        HealthData.Rate rate = new HealthData.Rate();
        Logger.debug(TAG, TimeFormat.format(c.getTimeInMillis()) + "   " + TimeFormat.format(endTime) + " sum step: " + sumSteps + " sum Calorie: " + calorieSum + " sum distance: " + distanceSum);
        // For example, 10000 steps with 7000 distance and 400 calories gives a distanceRate of 0.7
        // and a calorieRate of 0.04 per step.
        rate.calorieRate = calorieSum / (float) sumSteps;
        rate.distanceRate = distanceSum / (float) sumSteps;
        Logger.debug(TAG, TimeFormat.format(c.getTimeInMillis()) + "   " + TimeFormat.format(endTime) + " rate.calorieRate: " + rate.calorieRate + " rate.distanceRate: " + rate.distanceRate);
        return rate;
    }

    /**
     * The result must come from a read of the step stream built by getDataSource. Its last point
     * is taken as the point uploads have already reached.
     */
    @WorkerThread
    public static void uploadHistoryData(@NonNull Context context, FitReadResult readResult) {
        Logger.debug(TAG, "upload history data: " );
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        long lastMonthTime = cal.getTimeInMillis();
        List<DataPoint> datas = readResult.getDataSet(GoogleFitHelper.getDataSource(context, DataType.TYPE_STEP_COUNT_DELTA)).getDataPoints();
        // When nothing is stored yet, progress is first recorded as one month ago, and the upload
        // starts from there.
        if (datas == null || datas.isEmpty()) {
            Logger.debug(TAG, "step read is empty upload lastMonthTime: " + TimeFormat.format(lastMonthTime));
            GoogleFitHelper2.setStepUploadTime(context, lastMonthTime);
            uploadStepsSince(context, lastMonthTime);
        } else {
            // Resumes from the end time of the last returned point. This relies on the points
            // being ordered by time.
            long lastUpdateTime = datas.get(datas.size() - 1).getEndTime(TimeUnit.MILLISECONDS);
            Logger.debug(TAG, "last update time is: " + TimeFormat.format(lastUpdateTime));
            if (lastUpdateTime >= 0) {
                uploadStepsSince(context, lastUpdateTime);
            }
        }
    }

    /**
     * Clamps the start to one month ago and records the clamped value as the progress time.
     */
    public static void uploadStepsSince(Context context, long beginTime) {
        if (beginTime < getLastMonthTime()) {
            Logger.logFormat(TAG, "reset step query time from %s to %s", TimeFormat.format(beginTime), TimeFormat.format(getLastMonthTime()));
            beginTime = getLastMonthTime();
            GoogleFitHelper2.setStepUploadTime(context, beginTime);
        }

        // Returns early when no local steps exist. The check window reaches back one 30-minute
        // sample length before beginTime.
        if (getLocalSteps(beginTime - TimeUnit.MINUTES.toMillis(30), System.currentTimeMillis()).isEmpty()) {
            Logger.debug(TAG, "read local step data is empty ");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);
        clearTimeOfDay(calendar);
        long endTime = System.currentTimeMillis();
        // The start is aligned to local midnight, so whole days are uploaded. For example, a start
        // at 14:00 on day D with now at 09:00 on day D+2 inserts [D, D+1) and [D+1, D+2), and then
        // handles [D+2 00:00, now).
        beginTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        long timeMax = calendar.getTimeInMillis();

        // upload every finished day, the current day is replaced below
        while (timeMax < endTime) {
            GoogleFitHelper.insertOneDay(context, beginTime, timeMax);
            beginTime = timeMax;
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            timeMax = calendar.getTimeInMillis();
        }

        // The current partial day is deleted before it is inserted, so repeated runs replace
        // today's points instead of adding duplicates. The finished days above are inserted
        // without a delete.
        if (beginTime < endTime) {
            deleteDayData(beginTime, endTime);
            GoogleFitHelper.insertOneDay(context, beginTime, endTime);
        }
    }

    /**
     * Removes exactly the three types that insertOneDay writes, from this app's own streams only.
     */
    private static void deleteDayData(long dayBegin, long dayEnd) {
        GoogleFitHelper.deleteData(DataType.TYPE_STEP_COUNT_DELTA, dayBegin, dayEnd);
        GoogleFitHelper.deleteData(DataType.TYPE_DISTANCE_DELTA, dayBegin, dayEnd);
        GoogleFitHelper.deleteData(DataType.TYPE_CALORIES_EXPENDED, dayBegin, dayEnd);
    }

    /**
     * Spreads the day's per-step ratios over each 30-minute sample. For example, 500 steps at a
     * rate of 0.7 gives a distance of 350.
     */
    private static void insertOneDay(Context context, long begin, long endTime) {
        Logger.debug(TAG, "insertOneDayDatas:  " + TimeFormat.format(begin) + "   endTime: " + TimeFormat.format(endTime));
        List<HealthData> healthList = getLocalSteps(begin, endTime);
        HealthData.Rate rate = computeRates(begin, endTime);
        float distanceRate = 0.0f;
        float calinrateRate = 0.0f;
        if (rate != null) {
            distanceRate = rate.distanceRate;
            calinrateRate = rate.calorieRate;
        }
        if (healthList == null || healthList.isEmpty()) {
            Logger.debug(TAG, "healthList is empty.");
            return;
        }

        List<HealthData> uploadHealthList = new ArrayList<>();
        for (int i = 0; i < healthList.size(); i++) {
            HealthData healthData = healthList.get(i);
            if (healthData != null) {
                int steps = healthData.getSteps();
                float distance = steps * distanceRate;
                float calorie = steps * calinrateRate;
                HealthData uploadData = new HealthData();
                uploadData.setSourceId(healthData.getSourceId());
                uploadData.setTimestamp(healthData.getTimestamp());
                Logger.debug(TAG, "insertHistoryDatas:  " + TimeFormat.format(healthData.getTimestamp() * 1000L) + " steps " + steps
                        + " distance " + distanceRate + "   " + distance
                        + " calorie:  " + calinrateRate + "   " + calorie);
                // These overwrite the values set just above with the timestamp. getLocalSteps
                // stores the same value in both fields.
                uploadData.setSourceId(healthData.getTimestamp());
                uploadData.setTimestamp(healthData.getTimestamp());
                // The sample's end is its start plus 1800 s, capped at now, so an unfinished half
                // hour does not reach into the future.
                long endMills = TimeUnit.SECONDS.toMillis(healthData.getTimestamp() + 1800);
                if (endMills > System.currentTimeMillis()) {
                    endMills = System.currentTimeMillis();
                }
                uploadData.setStartTime(TimeUnit.SECONDS.toMillis(healthData.getTimestamp()));
                uploadData.setEndTime(endMills);
                uploadData.setSteps(steps);
                uploadData.setCalories(calorie);
                uploadData.setDistance(distance);
                uploadHealthList.add(uploadData);
            }
        }

        // Only a successful step insert advances the stored progress. The calorie and distance
        // results are not checked.
        long stepEndTime = insertDataSet(context, uploadHealthList, DataType.TYPE_STEP_COUNT_DELTA);
        if (stepEndTime > 0) {
            GoogleFitHelper2.setStepUploadTime(context, stepEndTime);
        }
        insertDataSet(context, uploadHealthList, DataType.TYPE_CALORIES_EXPENDED);
        insertDataSet(context, uploadHealthList, DataType.TYPE_DISTANCE_DELTA);
    }

    /**
     * Returns the end time of the last list entry when the insert succeeds, and -1 for an empty
     * list, an empty set or a failed submit.
     */
    private static long insertDataSet(Context context, List<HealthData> healthList, DataType dataType) {
        if (healthList == null || healthList.isEmpty()) {
            Logger.debug(TAG, "the type of: " + dataType + " of healthList is empty.");
            return -1;
        }
        DataSet dataSet = DataSet.create(getDataSource(context, dataType));

        for (int i = 0; i < healthList.size(); i++) {
            HealthData healthData = healthList.get(i);
            if (healthData != null) {
                DataPoint point = buildPoint(dataSet, dataType, healthData);
                // Points with a null value, an interval of zero or negative length, or no
                // timestamp are logged and skipped. The rest of the batch still goes through.
                if (!isValidPoint(point)) {
                    Logger.debug(TAG, "invalid data: " + healthData.getTimestamp() + "  " + (point == null ? "datapoint is null" : point.getStartTime(TimeUnit.MILLISECONDS)) + "  " + (point == null ? "" : point.getEndTime(TimeUnit.MILLISECONDS)) + " type: " + dataType);
                    continue;
                }

                addPoint(dataSet, point);
            }
        }

        if (dataSet.getDataPoints() != null && !dataSet.isEmpty()) {
            boolean result = GoogleFitHelper.submitDataSet(dataSet, dataType);
            // Progress is taken from the last list entry, even if that entry's point was skipped
            // as invalid.
            long updateTime = healthList.get(healthList.size() - 1).getEndTime();
            Logger.debug(TAG, "Data type: " + dataType + " insert was successful ？ " + result + " the last insert time is: " + TimeFormat.format(updateTime));
            return result ? updateTime : -1;
        } else {
            Logger.debug(TAG, "the DataSet od: " + dataType + " is empty ");
        }
        return -1;
    }

    /**
     * Works like uploadHistoryData but for heart rate. Progress is stored with setBpmUploadTime.
     */
    @WorkerThread
    public static void uploadHistoryHeartRate(Context context, FitReadResult readResult) {
        Logger.debug(TAG, "uploadHistoryHeartRate data: ");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        long lastMonthTime = cal.getTimeInMillis();
        List<DataPoint> datas = readResult.getDataSet(GoogleFitHelper.getDataSource(context, DataType.TYPE_HEART_RATE_BPM)).getDataPoints();
        if (datas == null || datas.isEmpty()) {
            Logger.debug(TAG, "bpm read is empty upload lastMonthTime: " + TimeFormat.format(lastMonthTime));
            GoogleFitHelper2.setBpmUploadTime(context, lastMonthTime);
            insertHistoryHeartRate(context, lastMonthTime);
        } else {
            // This loop only logs. It runs only when debug logging is on.
            for (DataPoint point : datas) {
                if (point != null && Logger.isDebugEnabled()) {
                    cal.setTimeInMillis(point.getTimestamp(TimeUnit.MILLISECONDS));
                    Logger.debug(TAG, "read bpm data is: " + point.getValue(Field.FIELD_BPM).toString() + " startTime: " + TimeFormat.format(cal.getTimeInMillis()));
                }
            }
            long lastUpdateTime = datas.get(datas.size() - 1).getEndTime(TimeUnit.MILLISECONDS);
            if (lastUpdateTime >= 0) {
                insertHistoryHeartRate(context, lastUpdateTime);
            }
        }
    }

    /**
     * insert heart rate data
     *
     * @param startTime start time of the data to insert
     */
    public static void insertHistoryHeartRate(Context context, long startTime) {
        // Heart-rate sample timestamps are used as milliseconds here, unlike the step samples,
        // which are in seconds.
        long endTime = System.currentTimeMillis();
        if (startTime < getLastMonthTime()) {
            Logger.logFormat(TAG, "reset bpm query time from %s to %s", TimeFormat.format(startTime), TimeFormat.format(getLastMonthTime()));
            startTime = getLastMonthTime();
            GoogleFitHelper2.setBpmUploadTime(context, startTime);
        }

        Logger.debug(TAG, "insertHistoryHeartRate:" + TimeFormat.format(startTime) + "    " + TimeFormat.format(endTime));
        List<HeartRateSample> heartRateList = HealthDataManager.getInstance().getHeartRateStore().query(startTime, endTime);
        if (heartRateList != null && !heartRateList.isEmpty()) {
            DataSource dataSource = GoogleFitHelper.getDataSource(context, DataType.TYPE_HEART_RATE_BPM);
            DataSet dataSet = DataSet.create(dataSource);
            for (HeartRateSample heartRate : heartRateList) {
                if (heartRate != null) {
                    Logger.debug(TAG, "heartRate time:" + TimeFormat.format(heartRate.timestamp) + " value " + heartRate.heartRate);
                }
                // Samples with a missing timestamp or a non-positive rate are dropped. Each kept
                // sample becomes a 1-second interval starting at its timestamp.
                if (heartRate != null && heartRate.timestamp > 0 && heartRate.heartRate > 0.0f) {
                    DataPoint dataPoint = dataSet.createDataPoint()
                            .setTimeInterval(heartRate.timestamp, heartRate.timestamp + 1000, TimeUnit.MILLISECONDS)
                            .setFloatValues(new float[]{heartRate.heartRate});
                    if (!isValidPoint(dataPoint)) {
                        continue;
                    }
                    addPoint(dataSet, dataPoint);
                }
            }

            // If every sample was dropped, the set is empty and submitDataSet returns false, so
            // progress is not moved.
            boolean result = GoogleFitHelper.submitDataSet(dataSet, DataType.TYPE_HEART_RATE_BPM);
            Logger.debug(TAG, "the heartRate upload google fit: " + result);
            if (result) {
                // Progress is set 1 ms past the last queried sample, so the next query starts just
                // after it.
                long updateTime = heartRateList.get(heartRateList.size() - 1).timestamp +1L;
                Logger.debug(TAG, "Data type:bpm insert was successful ？ " + result + " the last insert time is: " + TimeFormat.format(updateTime));
                GoogleFitHelper2.setBpmUploadTime(context, updateTime);
            }
        } else {
            Logger.debug(TAG, "the heartRate list is empty");
        }
    }

    //通用的提交方法
    private static boolean submitDataSet(DataSet dataSet, DataType dataType) {
        // Returns false for a null or empty set without calling the API. Otherwise it blocks on
        // HistoryClient and reports the status.
        if (dataSet != null && !dataSet.isEmpty()) {
            Logger.debug(GoogleFitHelper.TAG, "Inserting the dataset in the History API.");
            FitStatus status = (FitStatus) HistoryClient.getInstance().execute(AppContext.get(), dataSet);
            if (!status.isSuccess()) {
                Logger.debug(GoogleFitHelper.TAG, "There was a problem inserting the dataset.:" + status.toString());
                return false;
            } else {
                Logger.debug(GoogleFitHelper.TAG, "Data type: " + dataType + " insert was successful" + status.getErrorMsg());
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Deletes the type's points in [startTime, endTime) from this app's stream. It returns whether
     * the API reported success.
     */
    private static boolean deleteData(DataType dataType, long startTime, long endTime) {
        DataDeleteRequest deleteRequest = (new com.google.android.gms.fitness.request.DataDeleteRequest.Builder())
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .addDataSource(GoogleFitHelper.getDataSource(AppContext.get(), dataType))
                .build();
        Logger.debug(TAG, "Delete the dataset in the History API.");
        FitStatus status = (FitStatus) HistoryClient.getInstance().execute(AppContext.get(), deleteRequest);
        if (!status.isSuccess()) {
            Logger.error(TAG, "There was a problem delete the :" + dataType + "   error msg is:  " + status.getErrorMsg());
            return false;
        } else {
            Logger.debug(GoogleFitHelper.TAG, "Data type: " + dataType + " delete was successful" + status.getErrorMsg());
            return true;
        }
    }

    /**
     * An IllegalArgumentException from the data set is caught and logged, so a single rejected
     * point does not abort the whole batch.
     */
    public static void addPoint(@NonNull DataSet dataSet, @NonNull DataPoint dataPoint) {
        try {
            dataSet.add(dataPoint);
        } catch (IllegalArgumentException e) {
            long start = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
            long end = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
            Logger.error(TAG, "add dataset error: " + TimeFormat.format(start) + "  end time is: " + TimeFormat.format(end));
            Logger.error(TAG, e.getMessage());
        }

    }

    /**
     * A point is valid only if it is non-null, its end is strictly after its start, and its
     * timestamp is positive. For example, a start in the future that is capped to now gives end ≤
     * start, so the point is rejected.
     */
    public static boolean isValidPoint(DataPoint point) {
        return point != null && point.getEndTime(TimeUnit.MILLISECONDS) > point.getStartTime(TimeUnit.MILLISECONDS) && point.getTimestamp(TimeUnit.MILLISECONDS) > 0L;
    }

    /**
     * Delta types use the sample's own interval, and heart rate uses 1 second from the start; both
     * are capped at now. Any other type leaves the point null, which isValidPoint then rejects.
     */
    private static DataPoint buildPoint(DataSet dataSet, DataType dataType, HealthData healthData) {
        DataPoint dataPoint = null;
        long start = healthData.getStartTime();
        if (dataType == DataType.TYPE_STEP_COUNT_DELTA || dataType == DataType.TYPE_CALORIES_EXPENDED || dataType == DataType.TYPE_DISTANCE_DELTA) {
            long endTimeE = healthData.getEndTime();
            if (endTimeE > System.currentTimeMillis()) {
                endTimeE = System.currentTimeMillis();
            }
            dataPoint = dataSet.createDataPoint().setTimeInterval(start, endTimeE, TimeUnit.MILLISECONDS);
        } else if (dataType == DataType.TYPE_HEART_RATE_BPM) {
            long end = start + 1000;
            if (end > System.currentTimeMillis()) {
                end = System.currentTimeMillis();
            }
            dataPoint = dataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        }

        setPointValue(dataPoint, dataType, healthData);

        return dataPoint;
    }

    /**
     * Writes only the one field that belongs to the type. Invalid or null points are left
     * untouched.
     */
    private static void setPointValue(DataPoint point, DataType dataType, HealthData healthData) {

        if (isValidPoint(point)) {
            if (dataType == DataType.TYPE_STEP_COUNT_DELTA) {
                point.getValue(Field.FIELD_STEPS).setInt(healthData.getSteps());
            } else if (dataType == DataType.TYPE_HEART_RATE_BPM) {
                point.getValue(Field.FIELD_BPM).setFloat(healthData.getHeartRate());
            } else if (dataType == DataType.TYPE_DISTANCE_DELTA) {
                point.getValue(Field.FIELD_DISTANCE).setFloat(healthData.getDistance());
            } else if (dataType == DataType.TYPE_CALORIES_EXPENDED) {
                point.getValue(Field.FIELD_CALORIES).setFloat(healthData.getCalories());
            }
        }
    }

    /**
     * Goes back one calendar month rather than a fixed 30 days. Calendar clamps the day when the
     * earlier month is shorter.
     */
    public static long getLastMonthTime() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        return cal.getTimeInMillis();
    }
}
