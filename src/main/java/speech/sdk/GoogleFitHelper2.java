/*
 * Copies locally stored sport records into Google Fit as sessions and keeps the related sync
 * markers in the SharedPreferences file "health_pre_name". syncFromGoogleFit picks the start time:
 * the saved fitness upload time when it is positive, otherwise the end of the last activity
 * segment read from Google Fit for the past month, otherwise one week ago. syncLocalSportRecords
 * then clamps that time to no earlier than GoogleFitHelper.getLastMonthTime(), queries the
 * account's records on an IO thread and, back on the main thread, hands each one to
 * insertSportRecord. insertSportSession turns one record and its points into a single
 * SessionInsertRequest. The sign-in helpers do a blocking silent sign-in with three fitness write
 * scopes and check for them.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import mms.GoogleFitManager;
import rx.schedulers.Schedulers;

public class GoogleFitHelper2 {

    /**
     * The writer and the reader share the key "runnkeeper", so changing the key in only one place
     * makes stored flags unreadable.
     */
    public static void setRunkeeperBound(Context context, boolean result){
        SharedPrefs.putBooleanPreference(context, "health_pre_name",
                "runnkeeper", result);
    }

    public static void setStravaBound(Context context, boolean result){
        SharedPrefs.putBooleanPreference(context, "health_pre_name",
                "strava", result);
    }

    /**
     * Returns false when the flag has never been written.
     */
    public static boolean isRunkeeperBound(Context context){
       return SharedPrefs.getBooleanPreference(context, "health_pre_name",
                "runnkeeper", false);
    }

    public static boolean isStravaBound(Context context){
       return SharedPrefs.getBooleanPreference(context, "health_pre_name",
                "strava", false);
    }

    /**
     * Time in milliseconds. syncFromGoogleFit treats the default 0 as never synced and looks up a
     * start time from Google Fit instead. syncLocalSportRecords also writes this value when it
     * clamps an old time.
     */
    public static void setFitnessUploadTime(Context context, long value){
        SharedPrefs.putLongPreference(context, "health_pre_name",
                "fitness_upload_time", value);

    }

    public static long getFitnessUploadTime(Context context){
        return SharedPrefs.getLongPreference(context, "health_pre_name",
                "fitness_upload_time", 0);
    }


    /**
     * The step and bpm upload times each have their own key with default 0, separate from the
     * fitness upload time.
     */
    public static void setStepUploadTime(Context context, long value){
        SharedPrefs.putLongPreference(context, "health_pre_name",
                "step_upload_time", value);

    }

    public static long getStepUploadTime(Context context){
        return SharedPrefs.getLongPreference(context, "health_pre_name",
                "step_upload_time", 0);
    }


    public static void setBpmUploadTime(Context context, long value){
        SharedPrefs.putLongPreference(context, "health_pre_name",
                "bpm_upload_time", value);

    }

    public static long getBpmUploadTime(Context context){
        return SharedPrefs.getLongPreference(context, "health_pre_name",
                "bpm_upload_time", 0);
    }

    /**
     * Starts the local query asynchronously and returns at once. A value of -1 is treated as a
     * failed read, and nothing is queried. A time before the last-month cutoff is raised to the
     * cutoff and saved as the fitness upload time, so the next run starts there even if no insert
     * succeeds.
     */
    public static void syncLocalSportRecords(final Context context, long lastUpdateTime) {
        if (lastUpdateTime == -1){
            Logger.error("ThirdPartyHelper", "read google fit data error");
            return;
        }
        if (lastUpdateTime < GoogleFitHelper.getLastMonthTime()) {
            Logger.logFormat("ThirdPartyHelper", "reset bpm query time from %s to %s",
                    TimeFormat.format(lastUpdateTime), TimeFormat.format(GoogleFitHelper.getLastMonthTime()));
            lastUpdateTime = GoogleFitHelper.getLastMonthTime();
            GoogleFitHelper2.setFitnessUploadTime(context, lastUpdateTime);
        }
        // The cutoff is captured in a new final Date because lastUpdateTime is reassigned above,
        // and the lambda below needs an effectively final value.
        final Date lastAuthorizeDate = new Date(lastUpdateTime);
        Logger.debug("ThirdPartyHelper", "the last upload time is: " + TimeFormat.format(lastUpdateTime));
        // The query runs on the IO scheduler and inserts run on the main scheduler. onError only
        // logs and onCompleted is empty, so only onNext leads to inserts.
        Observable.create((Observable.OnSubscribe<Object>) subscriber -> queryLocalSportRecords(lastAuthorizeDate, subscriber)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Logger.logThrowable("ThirdPartyHelper", "sync local sport records error", e);
            }

            @Override
            public void onNext(Object o) {
                // This is an unchecked cast. Every element must be a SportSession, or the loop
                // below throws ClassCastException.
                handleRecords((Collection) o);
            }

            // Inserts run one after another on the main thread, in the order listRecords returned
            // them. insertSportRecord skips null entries and records without a model.
            public void handleRecords(Collection<SportSession> sportRecords) {
                Logger.debug("ThirdPartyHelper", "query from local data sportRecords size:  " + sportRecords.size());
                for (SportSession sportRecord : sportRecords) {
                    insertSportRecord(context, sportRecord);
                }
            }
        });
    }

    /**
     * Runs on the IO scheduler and uses the application context from AppContext, not the caller's
     * context. Points are loaded with one getPoints call per record, so the cost grows with the
     * number of records. Anything thrown here is routed by Rx to onError, which only logs it.
     */
    private static void queryLocalSportRecords(Date lastAuthorizeDate, Subscriber s) {
        // The signed-in account's records since then, each with its points, from fitness.db.
        SportRecordStore store = DbSportRecordStore.create(FitnessDatabaseProvider.getDao(AppContext.get()));
        store.setAccountId(AccountPrefs.getInstance(AppContext.get()).getWwid());
        List<SportSession> sportRecords = new ArrayList<>();
        for (SportRecordModel record : store.listRecords(null, lastAuthorizeDate, -1)) {
            sportRecords.add(new SportSession(record, store.getPoints(record.id)));
        }
        onLocalQueryResult(s, sportRecords, null);
    }

    /**
     * Emits the whole collection as one onNext and never calls onCompleted. The throwable is only
     * logged after emitting, and the shown caller always passes null. A null collection would
     * throw on size() before anything is emitted.
     */
    private static void onLocalQueryResult(Subscriber s, Collection sportRecords, Throwable throwable) {

        Logger.debug("ThirdPartyHelper", "query from local data size:  " + sportRecords.size());
        s.onNext(sportRecords);
        if (throwable != null)
            Logger.error("ThirdPartyHelper", throwable.getMessage());

    }


    /**
     * With a saved upload time, local records since then are synced. Otherwise this signs in,
     * reads the last month of DataType.TYPE_ACTIVITY_SEGMENT, and starts from the time of its last point. A timeout,
     * an empty result or a null result falls back to one week ago. Sign-in and the read run on the
     * calling thread.
     */
    public static void syncFromGoogleFit(Context context) {

        long lastUpdate = GoogleFitHelper2.getFitnessUploadTime(context);
        Logger.debug("ThirdPartyHelper", "last local upload time is: " + TimeFormat.format(lastUpdate));
        if (lastUpdate > 0) {
            syncLocalSportRecords(context, lastUpdate);
        } else {
            Logger.debug("ThirdPartyHelper", "start read data from gf");
            // The read window reaches one calendar month back from now. Calendar clamps the day,
            // so running on 31 March gives 28 or 29 February as the start.
            Date now = new Date();
            Calendar ca = Calendar.getInstance();

            ca.setTime(now);
            long endTime = ca.getTimeInMillis();

            ca.add(Calendar.MONTH, -1);
            long startTime = ca.getTimeInMillis();
            // Waits for sign-in on this thread. The outcome is not checked here, so the read below
            // runs either way.
            GoogleFitHelper2.signInGoogleFit(context);
            FitReadResult fitReadResult = GoogleFitHelper.readData(context, startTime, endTime, DataType.TYPE_ACTIVITY_SEGMENT, 1);
            if (fitReadResult != null) {

                // Any code other than 15 goes on to inspect the data set. Only an empty or missing
                // point list then leads to the one-week fallback.
                int code = fitReadResult.getStatus().getCode();
                Logger.debug("ThirdPartyHelper", "id read segment is " + code + " status msg: " + FitStatusCodes.getStatusMessage(code));
                // status code 15: the read timed out
                if (code == 15) {
                    Logger.debug("ThirdPartyHelper", "read segment data timeout");

                    syncLocalSessionsSince(context, getOneWeekAgo());
                } else {
                    // Only the data set for the source returned by GoogleFitHelper.getDataSource
                    // is examined.
                    DataSet segmentDataSet = fitReadResult.getDataSet(GoogleFitHelper.getDataSource(context, DataType.TYPE_ACTIVITY_SEGMENT));
                    List<DataPoint> segmentDatas = segmentDataSet.getDataPoints();
                    if (segmentDatas == null || segmentDatas.isEmpty()) {
                        Logger.debug("ThirdPartyHelper", "read segment data empty");
                        syncLocalSessionsSince(context, getOneWeekAgo());
                    } else {
                        // The last list element is taken as the newest segment, so this depends on
                        // the order in which the points come back. Its end time becomes the start
                        // of the local query: a segment ending at 18:40 syncs local records from
                        // 18:40 on, subject to the last-month clamp.
                        DataPoint lastDataPoint = segmentDatas.get(segmentDatas.size() - 1);
                        long lastSegmentUploadTime = lastDataPoint.getEndTime(TimeUnit.MILLISECONDS);
                        Logger.debug("ThirdPartyHelper", "last segment query time is: " + TimeFormat.format(lastSegmentUploadTime));
                        syncLocalSessionsSince(context, lastSegmentUploadTime);

                    }

                }

            } else {
                Logger.debug("ThirdPartyHelper", "read segment data error");
                syncLocalSessionsSince(context, getOneWeekAgo());
            }
        }
    }


    /**
     * Logs the chosen start time, then delegates. The clamp to no earlier than last month in
     * syncLocalSportRecords still applies.
     */
    private static void syncLocalSessionsSince(Context context, long time) {
        Logger.logFormat("ThirdPartyHelper", "query local session data from %s ", TimeFormat.format(time));
        syncLocalSportRecords(context, time);
    }

    /**
     * A record whose point list is null is logged and not inserted at all, even if it carries
     * distance, calories or steps.
     */
    public static void insertSportRecord(Context context, SportSession sportRecord) {
        if (sportRecord == null || sportRecord.getRecord() == null)
            return;
        PointList sportPoints = sportRecord.getPoints();
        if (sportPoints != null) {
            insertSportSession(context, sportRecord, sportPoints);
        } else {
            Logger.debug("ThirdPartyHelper", "SportPointCollection empty:  ");
        }
    }

    /**
     * Both ends are inclusive: with start 1000 and end 5000, times 1000 and 5000 pass and 5001
     * does not.
     */
    private static boolean isInRange(long time, long start, long end) {
        return time >= start && time <= end;
    }

    /**
     * Builds a single session insert. It always holds the session and a DataType.TYPE_ACTIVITY_SEGMENT point, plus
     * whichever of the distance, calorie, step, bpm and location sets ended up with data.
     */
    public static void insertSportSession(Context context, SportSession record, PointList sc) {
        if (record == null || sc == null || record.getRecord() == null)
            return;

        String activityType = getActivityType(record);
        if (TextUtils.isEmpty(activityType)) {
            activityType = context.getString(R.string.fitness_default_activity);
        }
        // startTime and endTime are epoch milliseconds. duration is read separately from endTime
        // minus startTime, and it sets both the session's active time and the segment length.
        long startTime = record.getRecord().startTime;
        long endTime = record.getRecord().endTime;
        long duration = record.getRecord().time;
        Logger.debug("ThirdPartyHelper",
                " timestamp: " + TimeFormat.format(startTime) +
                        " timestamp: "
                        + TimeFormat.format(endTime) +
                        " duration: " + duration);

        // Invalid records are dropped without logging: non-positive times or duration, an end not
        // after the start, or an end in the future. For example, start 5000 with end 5000 is
        // rejected.
        if (startTime <= 0 ||
                endTime <= 0 ||
                endTime <= startTime ||
                endTime > System.currentTimeMillis() ||
                duration <= 0) {
            return;
        }


        // The identifier is the package name followed by a random UUID, so it differs between
        // calls, even within the same millisecond.
        Session session = new Session.Builder().
                setName(activityType).
                setDescription(activityType).
                setIdentifier(context.getPackageName() + UUID.randomUUID())
                .setActivity(activityType)
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .setActiveTime(duration, TimeUnit.MILLISECONDS)
                .build();




            Logger.debug("ThirdPartyHelper",
                    " start: " + TimeFormat.format(startTime) +
                            " end: " + TimeFormat.format(endTime) +
                            " distance: " + record.getRecord().distance);
            // Distance, calories and steps each become at most one point spanning the whole
            // session. A point is added only when the total is positive and
            // GoogleFitHelper.isValidPoint accepts it. Otherwise the set stays empty and is left
            // out of the request.
            float total_distance = record.getRecord().distance;
            DataSource dsDistance = GoogleFitHelper.getDataSource(context, DataType.TYPE_DISTANCE_DELTA);
            DataSet distanceDataSet = DataSet.create(dsDistance);
            if (total_distance > 0) {
                DataPoint distanceDataPoint = DataPoint.create(dsDistance).setTimeInterval(startTime, endTime,
                        TimeUnit.MILLISECONDS);
                distanceDataPoint.getValue(Field.FIELD_DISTANCE).setFloat(total_distance);
                if (GoogleFitHelper.isValidPoint(distanceDataPoint)) {
                    GoogleFitHelper.addPoint(distanceDataSet, distanceDataPoint);
                }
            }

            Logger.debug("ThirdPartyHelper",
                    " start: " + TimeFormat.format(startTime) +
                            " end: " + TimeFormat.format(endTime) +
                            " calorie: " + record.getRecord().calorie);
            // Follows the same pattern as distance, with the calorie total written as a float.
            float total_calories = record.getRecord().calorie;
            DataSource dsCalories = GoogleFitHelper.getDataSource(context, DataType.TYPE_CALORIES_EXPENDED);
            DataSet caloriesDataSet = DataSet.create(dsCalories);
            if (total_calories > 0) {
                DataPoint dataPoint = DataPoint.create(dsCalories).setTimeInterval(startTime, endTime,
                        TimeUnit.MILLISECONDS);
                dataPoint.getValue(Field.FIELD_CALORIES).setFloat(total_calories);
                if (GoogleFitHelper.isValidPoint(dataPoint)) {
                    GoogleFitHelper.addPoint(caloriesDataSet, dataPoint);
                }
            }


            Logger.debug("ThirdPartyHelper",
                    " start: " + TimeFormat.format(startTime) +
                            " end: " + TimeFormat.format(endTime) +
                            " steps: " + record.getRecord().step);
            // Steps are written with setInt because the Fitness step field holds an integer.
            int total_steps = record.getRecord().step;
            DataSource dsSteps = GoogleFitHelper.getDataSource(context, DataType.TYPE_STEP_COUNT_DELTA);
            DataSet stepsDataSet = DataSet.create(dsSteps);
            if (total_steps > 0) {
                DataPoint dataPoint = DataPoint.create(dsSteps).setTimeInterval(startTime, endTime,
                        TimeUnit.MILLISECONDS);
                dataPoint.getValue(Field.FIELD_STEPS).setInt(total_steps);
                if (GoogleFitHelper.isValidPoint(dataPoint)) {
                    GoogleFitHelper.addPoint(stepsDataSet, dataPoint);
                }
            }


            // The heart-rate and location sets start empty and are filled only from the per-point
            // samples below.
            DataSource dsBpm = GoogleFitHelper.getDataSource(context, DataType.TYPE_HEART_RATE_BPM);
            DataSet sampleDataSetBpm = DataSet.create(dsBpm);

            DataSource dsLocation = GoogleFitHelper.getDataSource(context, DataType.TYPE_LOCATION_SAMPLE);
            DataSet sampleDataSetLocation = DataSet.create(dsLocation);

            // A null or empty point list leaves both sample sets empty, so neither goes into the
            // request.
            Iterable<SportPoint> points = sc.getPoints();
            if (points != null) {
                Iterator<SportPoint> pointIterator = points.iterator();


                if (pointIterator != null && pointIterator.hasNext()) {
                    while (pointIterator.hasNext()) {
                        SportPoint p = pointIterator.next();
                        // Each point is checked separately for a heart-rate sample and a location
                        // sample, so one point can add to both sets, to one, or to neither.
                        addBpmPoint(p, dsBpm, sampleDataSetBpm, startTime, endTime);
                        addLocationPoint(p,dsLocation,sampleDataSetLocation,startTime,endTime);
                    }

                }

            }

            // The segment runs from startTime for duration milliseconds, not to endTime: start
            // 10:00, end 11:00 and a 45-minute duration give a 10:00 to 10:45 segment. It is
            // created on its own set and added directly, without the isValidPoint check used for
            // the other points.
            DataSet exerciseSegmentDataSet = DataSet.create(GoogleFitHelper.getDataSource(context, DataType.TYPE_ACTIVITY_SEGMENT));
            DataPoint dataPoint2 = exerciseSegmentDataSet.createDataPoint().setTimeInterval(startTime, startTime + duration,
                    TimeUnit.MILLISECONDS);
            dataPoint2.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
            exerciseSegmentDataSet.add(dataPoint2);
       Logger.logFormat("ThirdPartyHelper", "add TYPE_ACTIVITY_SEGMENT start: %s , end: %s",
                    TimeFormat.format(startTime), TimeFormat.format(startTime + duration));

            // Only sets that received at least one point are added to the request.
            SessionInsertRequest.Builder builder = new SessionInsertRequest.Builder();
            if (!distanceDataSet.isEmpty()) {
                builder.addDataSet(distanceDataSet);
            }
            if (!stepsDataSet.isEmpty()) {
                builder.addDataSet(stepsDataSet);
            }
            if (!caloriesDataSet.isEmpty()) {
                builder.addDataSet(caloriesDataSet);
            }
            if (!sampleDataSetLocation.isEmpty()) {
                Logger.logFormat("ThirdPartyHelper", "insert location data tracker %s",
                        sampleDataSetLocation);
                builder.addDataSet(sampleDataSetLocation);
            }
            if (!sampleDataSetBpm.isEmpty()) {
                Logger.logFormat("ThirdPartyHelper", "insert bpm data tracker %s",
                        sampleDataSetBpm);
                builder.addDataSet(sampleDataSetBpm);
            }

            // The segment set is added unconditionally, so every request built here holds at least
            // one data set alongside the session.
            builder.addDataSet(exerciseSegmentDataSet);
            builder.setSession(session);

            SessionInsertRequest request = builder.build();


            // The request is handed to GoogleFitManager. This method returns nothing, so callers
            // cannot learn the outcome from it.
            GoogleFitManager.getInstance(context).insertSession(request);

    }

    /**
     * Treats p.time as an offset in milliseconds from the session start: with start 10:00:00 and
     * p.time 90000, the sample lands at 10:01:30. Samples are dropped if they have no location, an
     * accuracy of 0 or less, or a time outside the session. Latitude and longitude are narrowed to
     * float.
     */
    private static void addLocationPoint(@NonNull SportPoint p ,
                                         @NonNull DataSource dsLocation,
                                         @NonNull DataSet sampleDataSetLocation,
                                         long startTime, long endTime) {
        if (p.location != null && p.location.accuracy > 0) {
            long locationTime = startTime + p.time;
            if (isInRange(locationTime, startTime, endTime)) {

                DataPoint dataPoint = DataPoint.create(dsLocation).setTimestamp(locationTime, TimeUnit.MILLISECONDS);
                dataPoint.getValue(Field.FIELD_ACCURACY).setFloat(p.location.accuracy);
                dataPoint.getValue(Field.FIELD_LATITUDE).setFloat((float)p.location.latitude);
                dataPoint.getValue(Field.FIELD_LONGITUDE).setFloat((float)p.location.longitude);
                if (GoogleFitHelper.isValidPoint(dataPoint)) {
                    GoogleFitHelper.addPoint(sampleDataSetLocation, dataPoint);
                }

            }

        }
    }

    /**
     * Uses the same offset and range rule as addLocationPoint. A heart value of 0 or less means no
     * sample, and the single float value written is the bpm reading.
     */
    private static void addBpmPoint(@NonNull SportPoint p ,
                                    @NonNull DataSource dsBpm,
                                    @NonNull DataSet sampleDataSetBpm,
                                    long startTime, long endTime) {
        if (p.heart > 0) {
            long bpmTime = startTime + p.time;
            if (isInRange(bpmTime, startTime, endTime)) {

                DataPoint dataPoint = DataPoint.create(dsBpm).setTimestamp(bpmTime, TimeUnit.MILLISECONDS).setFloatValues(new float[]{p.heart});
                if (GoogleFitHelper.isValidPoint(dataPoint)) {
                    GoogleFitHelper.addPoint(sampleDataSetBpm, dataPoint);
                }

            }

        }
    }


























    /**
     * Maps the record's sport type to a Fitness activity name, and types not listed become
     * "other". Only a null record yields the empty string.
     */
    private static String getActivityType(SportSession record) {
        String type = "";
        if (record != null) {
            SportType sportType = record.getRecord().type;

            switch (sportType) {

                case IndoorRunning:
                    type = "running.treadmill";
                    break;
                case OutdoorRunning:
                    type = "running";
                    break;
                case OutdoorWalk:
                    type = "walking";
                    break;
                case OutdoorBike:
                    type = "biking";
                    break;
                case Swimming:
                    type = "swimming.pool";
                    break;
                default:
                    type = "other";
                    break;
            }

        }

        return type;
    }

    /**
     * Counts back one calendar week from now in the default time zone: called at noon on the 15th,
     * it returns noon on the 8th.
     */
    public static long getOneWeekAgo() {
        Calendar ca = Calendar.getInstance();
        ca.add( Calendar.WEEK_OF_YEAR, -1);
        return ca.getTimeInMillis();
    }



    /**
     * Logging only; it does not change the sign-in state.
     */
    public static void logLastSignAccount(@NonNull Context context) {
        GoogleSignInAccount account = GoogleFitManager.getInstance(context).getSignInAccount();
        if (account!= null)
            Logger.debug("ThirdPartyHelper", "last sign account is: " + account.getEmail() +
                    "   " + account.getDisplayName());
        else
            Logger.debug("ThirdPartyHelper", "read last sign account is: null");

    }

    /**
     * Attempts a silent sign-in only when GoogleFitManager has no account. The options ask for
     * email, the three fitness write scopes and the account name from GoogleSignInConfig.
     * FitTasks.await blocks this thread until the attempt finishes.
     */
    public static void signInGoogleFit(Context context) {

        if (GoogleFitManager.getInstance(context).getSignInAccount() == null) {
            FitTask<GoogleSignInAccount> fitTask = GoogleSignInHelper.getClient(context, new GoogleSignInOptions.Builder()
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/fitness.activity.write"),
                            new Scope("https://www.googleapis.com/auth/fitness.body.write"),
                            new Scope("https://www.googleapis.com/auth/fitness.location.write")
                    )
                    .setAccountName(GoogleSignInConfig.getInstance(context.getApplicationContext()).getAccountName())
                    .build()).silentSignIn();
            try {
                FitTasks.await(fitTask);
            } catch (ExecutionException | InterruptedException e) {
                Logger.logThrowable("ThirdPartyHelper", "Login fail", e);
            }

            // Failure is only logged. Nothing is returned, so callers can tell whether sign-in
            // worked only by checking the account again.
            if (GoogleFitManager.getInstance(context).getSignInAccount() == null) {
                Logger.error("ThirdPartyHelper", "Login fail");
            }
        } else {
            logLastSignAccount(context);


        }
    }

    /**
     * True only if an account exists and holds all three write scopes. These scopes must match the
     * ones signInGoogleFit requests, or a fresh sign-in would still report unauthorized.
     */
    public static boolean isGoogleFitAuthorized(Context context) {

        GoogleSignInAccount googleSignInAccount = GoogleFitManager.getInstance(context).getSignInAccount();
        Logger.debug("ThirdPartyHelper", "is googleSignInAccount is null ?  " +(googleSignInAccount == null));

        return googleSignInAccount != null &&
                GoogleSignInHelper.hasPermissions(googleSignInAccount, new Scope("https://www.googleapis.com/auth/fitness.activity.write"),
                        new Scope("https://www.googleapis.com/auth/fitness.body.write"),
                        new Scope("https://www.googleapis.com/auth/fitness.location.write"));

    }
}
