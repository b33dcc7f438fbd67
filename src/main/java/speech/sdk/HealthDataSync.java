/*
 * Keeps a phone's health data in step with both a cloud service and a paired wearable, through one
 * shared instance. Wear data arriving through handleWearPushData is merged into per-window
 * summaries (distance, calorie) and per-timestamp sections (steps, exercise), saved to the
 * repository, then pushed to the cloud. pullFromWeb fetches up to a year of points from the cloud,
 * stores them, records a persistent pull flag and sends today's local data back to the wearable.
 * The pulling field and pullState, plus the "pull" preference, are shared across these paths. init
 * must run before any method that reads appContext or cloudClient.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.health.companion.model.MessageReply;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.core.data.pojo.DataType;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

public class HealthDataSync {
    private static final String TAG = "health.HealthDataSync";

    /**
     * Holds only the application context, set in init, so the static reference does not pin an
     * Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static HealthDataSync instance;
    private Context appContext;

    /**
     * Published from the main looper by setPulling, so observers always receive pull-state changes
     * on the main thread.
     */
    private ObservableValue<Boolean> pullState = new ObservableValue<>();
    private CloudApiClient cloudClient;
    private String dataSourceName;
    private HealthDataStore2 repository;

    /**
     * Guards pullFromWeb against re-entry and is mirrored into pullState; it is written only
     * through setPulling.
     */
    private boolean pulling = false;
    private Handler handler;
    private ChangeNotifier changeNotifier;

    /**
     * Orders items newest first: a larger time sorts earlier, and equal times compare as 0.
     */
    private static final Comparator<Recorder.Item> TIME_DESC_COMPARATOR = new Comparator<Recorder.Item>() {
        @Override
        public int compare(Recorder.Item o1, Recorder.Item o2) {
            if (o1.time > o2.time) {
                return -1;
            }
            if (o1.time < o2.time) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Private so that getInstance is the only way to create the shared object; the main-looper
     * Handler lets later notifications be delivered on the UI thread.
     */
    private HealthDataSync() {
        handler = new Handler(Looper.getMainLooper());
        repository = HealthConfigManager.getConfig();
        setPulling(false);
    }

    /**
     * Exposes Observable.setChanged, which is protected, because notifyObservers does nothing
     * unless the changed flag is set first.
     */
    public static class ChangeNotifier extends Observable {
        public void markChanged() {
            setChanged();
        }
    }

    /**
     * Creates the instance lazily on first call and returns that same object on later calls.
     */
    public static HealthDataSync getInstance() {
        if (instance == null) {
            instance = new HealthDataSync();
        }
        return instance;
    }

    /**
     * Derives appContext from whatever context is passed, and caches the data source name;
     * pullFromWeb and pushToCloud request it again later if it is still empty.
     */
    public void init(Context context) {
        this.appContext = context.getApplicationContext();
        this.cloudClient = new CloudApiClient(context);
        dataSourceName = cloudClient.getDataSourceName();
    }

    /**
     * Reports true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Acts only when data is not an acknowledgement, meaning it parses to null or carries
     * messageId 0. If the cloud has never been pulled, it either pulls now or, when offline or
     * logged out, sends the wearable a Recorder with err_code 3. In every acting case it then
     * sends today's local data. A successful pullFromWeb also sends through requestPhonePull, so
     * one call can send twice.
     */
    public synchronized void handlePullRequest(String data) {
        MessageReply reply = JSON.parseObject(data, MessageReply.class);
        if (reply == null || reply.messageId == 0) {
            if (!isPullFlagSet()) {
                String userId = HealthMessenger.getStorage().getUserId(appContext);
                String token = HealthMessenger.getStorage().getToken(appContext);
                if (isNetworkConnected(appContext) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                    pullFromWeb();
                } else {
                    Recorder recorder = new Recorder();
                    recorder.err_code = 3;
                    HealthMessenger.getStorage().sendMessage("/health/cmd_wear_pull_from_phone",
                            JSON.toJSONBytes(recorder));
                }
            }
            sendPullRequest();
        }
    }

    /**
     * Pulls from the cloud regardless of the pull flag; pullFromWeb itself still drops the request
     * when offline, logged out or already pulling.
     */
    public synchronized void requestPull() {
        pullFromWeb();
    }

    /**
     * Runs the network calls on the calling thread with execute(), so it blocks until every
     * request finishes or throws.
     */
    private void pullFromWeb() {
        String userId = HealthMessenger.getStorage().getUserId(appContext);
        String token = HealthMessenger.getStorage().getToken(appContext);
        if (!isNetworkConnected(appContext)
                || TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(token)) {
            return;
        }
        // Resolves the source name lazily when init could not obtain one; the value is cached in
        // the field for pushToCloud.
        if (TextUtils.isEmpty(dataSourceName)) {
            dataSourceName = cloudClient.requestDataSourceName();
        }
        // The synchronized public callers serialize entry, so this flag mainly mirrors pull
        // progress to observers and turns away overlapping requests.
        if (pulling) {
            Logger.debug(TAG, "Still pulling, skip duplicate pull.");
            return;
        }
        setPulling(true);
        // The query window runs from exactly one calendar year before now up to now.
        long end = Calendar.getInstance().getTimeInMillis();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        long start = c.getTimeInMillis();
        // Captured before the requests, so the catch block knows whether a failure happened on the
        // very first pull.
        boolean firstPull = !isPullFlagSet();
        try {
            Logger.debug(TAG, " pullFromWeb start");
            // The timeout argument 2 * 60 * 1000L equals 120,000.
            CloudApi api = CloudApiClient.buildRetrofit(appContext, 2 * 60 * 1000L)
                    .create(CloudApi.class);
            List<DataSet2.Point> list = new ArrayList<>();
            String[] dataTypes = new String[]{"step_count", "exercise", "distance", "calorie"};
            // Requests the four types one after another and concatenates their points; a null body
            // or a missing data_set or points list contributes nothing.
            for (String dataType : dataTypes) {
                PullResponse body = api.pullData("derived:com.torsazo.fitness", start, end, dataType)
                        .execute().body();
                if (body != null) {
                    if (body.data_set != null && body.data_set.points != null) {
                        list.addAll(body.data_set.points);
                    }
                }
            }
            Logger.info(TAG, " pullFromWeb end, got %d points.", list.size());
            // An empty result leaves the pull flag as it was, so a later handlePullRequest will
            // try the web again; the finally block still clears pulling.
            if (list.isEmpty()) {
                return;
            }
            storeWebPoints(list);
            // The flag is set only after points were stored, and only then is today's data sent
            // back to the wearable.
            setPullFlag(true);
            requestPhonePull();
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to pullFromWeb", e);
            // Any exception, network or parsing, lands here; an already-set flag from an earlier
            // successful pull is left untouched.
            if (firstPull) {
                // the first pull failed, so the flag stays unset
                setPullFlag(false);
            }
        } finally {
            // Runs on every exit, including the early return for an empty list, so pulling cannot
            // stay stuck at true.
            setPulling(false);
        }
    }

    /**
     * The field is updated at once, but observers hear of it later on the main thread.
     */
    private void setPulling(boolean pulling) {
        this.pulling = pulling;
        handler.post(() -> {
            notifyPullState();
        });
    }

    /**
     * Reads the field when the posted task runs, so quick true-then-false changes may both publish
     * the latest value.
     */
    private void notifyPullState() {
        pullState.setValue(pulling);
    }

    /**
     * Pairs cloud points that share a start_time_millis. Calorie and distance points become one
     * summary, and every other type fills a section. Example: step_count 500 and exercise 12 at
     * 1,700,000,000,000 ms form one section saved with timestamp 1,700,000,000 s.
     */
    private void storeWebPoints(List<DataSet2.Point> list) {
        int pointSize = list == null ? 0 : list.size();
        LongSparseArray<SectionHolder> sections = new LongSparseArray<>();
        LongSparseArray<SummaryHolder> summaries = new LongSparseArray<>();
        for (int i = 0; i < pointSize; ++i) {
            DataSet2.Point p = list.get(i);
            // Points of any type other than calorie or distance fall through to the section
            // branch, but only exercise and step_count fill it.
            if (TextUtils.equals("calorie", p.data_type) || TextUtils.equals("distance", p.data_type)) {
                SummaryHolder summary = summaries.get(p.start_time_millis);
                if (summary == null) {
                    summary = new SummaryHolder();
                    // -1 marks a value not received yet, just as in the section branch below.
                    summary.distance = -1;
                    summary.calorie = -1;
                }
                if (TextUtils.equals("calorie", p.data_type)) {
                    summary.calorie = p.int_val;
                } else if (TextUtils.equals("distance", p.data_type)) {
                    summary.distance = p.int_val;
                }
                summaries.put(p.start_time_millis, summary);
            } else {
                SectionHolder hst = sections.get(p.start_time_millis);
                if (hst == null) {
                    hst = new SectionHolder();
                    hst.steps = -1; // -1 marks a value not received yet
                    hst.exercise = -1;
                }
                if (TextUtils.equals("exercise", p.data_type)) {
                    hst.exercise = p.int_val;
                } else if (TextUtils.equals("step_count", p.data_type)) {
                    hst.steps = p.int_val;
                }
                sections.put(p.start_time_millis, hst);
            }
        }

        if (sections.size() > 0) {
            for (int i = 0; i < sections.size(); ++i) {
                long key = sections.keyAt(i);
                SectionHolder value = sections.valueAt(i);
                // A section is saved only when the key is positive and both halves arrived; a
                // step_count point with no matching exercise point is dropped.
                if (key > 0 && value.steps >= 0 && value.exercise >= 0) {
                    StepSample sample = new StepSample();
                    sample.timestamp = (int) TimeUnit.MILLISECONDS.toSeconds(key);
                    sample.exerciseMinutes = value.exercise;
                    sample.steps = value.steps;
                    // Cloud data is saved with true, while wear data in saveRecorderData passes
                    // false.
                    repository.saveSection(sample, true);
                }
            }
        }

        if (summaries.size() > 0) {
            for (int i = 0; i < summaries.size(); ++i) {
                long key = summaries.keyAt(i);
                SummaryHolder value = summaries.valueAt(i);
                // Same completeness rule as sections: both distance and calorie must be present at
                // that start time.
                if (key > 0 && value.distance >= 0 && value.calorie >= 0) {
                    DistanceSample2 summary = new DistanceSample2();
                    summary.timestamp = (int) TimeUnit.MILLISECONDS.toSeconds(key);
                    summary.distance = value.distance;
                    summary.calorie = value.calorie;
                    repository.saveSummary(summary, true);
                }
            }
        }

        // Notifies whenever any group was formed, even if every group was incomplete and nothing
        // was saved.
        if (sections.size() > 0 || summaries.size() > 0) {
            notifyDataChanged();
        }
    }

    /**
     * Reports its result to resultMessenger, when one is given, as a success flag and a code: 0 on
     * success or nothing to do, 4 when userId or token is missing, and 2 when offline or when the
     * request throws. It runs the request synchronously on the caller's thread.
     */
    public void pushToCloud(@Nullable Messenger resultMessenger) {
        final String userId = HealthMessenger.getStorage().getUserId(appContext);
        final String token = HealthMessenger.getStorage().getToken(appContext);
        // When SleepSyncChecker.isSyncing() returns false, this reports success with code 0 and
        // pushes nothing.
        if (!SleepSyncChecker.isSyncing()) {
            replyToMessenger(resultMessenger, true, 0);
            return;
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            replyToMessenger(resultMessenger, false, 4);
            return;
        }
        if (!isNetworkConnected(appContext)) {
            replyToMessenger(resultMessenger, false, 2);
            return;
        }
        if (TextUtils.isEmpty(dataSourceName)) {
            dataSourceName = cloudClient.requestDataSourceName();
        }
        DataSet2 dataSet = new DataSet2();
        dataSet.data_source_name = dataSourceName;
        PushRequest request = new PushRequest();
        Collection<StepSample> sections = repository.getUnsyncedSections();
        Collection<DistanceSample2> summaries = repository.getUnsyncedSummaries();
        // These lists are filled by buildPushPayload with the second timestamps of the samples it
        // actually included, which may be fewer than the samples read.
        List<Integer> syncedSectionTimes = new ArrayList<>(sections.size());
        List<Integer> syncedSummaryTimes = new ArrayList<>(summaries.size());
        buildPushPayload(appContext,
                dataSet, sections, summaries, syncedSectionTimes, syncedSummaryTimes);
        int points = dataSet.points == null ? 0 : dataSet.points.size();

        Logger.info(TAG, "Found %d sections and %d summaries, that's %d points to push.", //NON-NLS
                sections.size(), summaries.size(), points);
        // Nothing qualified, for example when every unsynced section is from today, so success is
        // reported without a request.
        if (points == 0) {
            replyToMessenger(resultMessenger, true, 0);
            return;
        }
        request.data_set = dataSet;
        try {
            CloudApi api = cloudClient.create(CloudApi.class);
            PushResponse body = api.pushData(dataSourceName, request).execute().body();
            // Only err_code 0 or 400102 leads to marking; for any other code or a null body,
            // nothing is marked, yet success with code 0 is still reported below.
            if (body != null && (body.err_code == 0 || body.err_code == 400102)) {
                boolean success = body.err_code == 0;
                // Start at Long.MAX_VALUE and end at 0, so the loop below can narrow them to the
                // smallest start and largest end of the reported repeats.
                long start = Long.MAX_VALUE;
                long end = 0;
                if (success) {
                    Logger.info(TAG, "pushtocloud success, mark %d sections and %d summaries as synced",
                            syncedSectionTimes.size(), syncedSummaryTimes.size());
                } else {
                    List<RepeatedData> repeated = body.repeatDatas;
                    if (repeated != null) {
                        for (RepeatedData item : repeated) {
                            // Only step_count and exercise repeats widen the range, because that
                            // range is applied to sections alone in markSynced.
                            if (!"step_count".equals(item.dataType) && !"exercise".equals(item.dataType)) {
                                continue;
                            }
                            if (item.startTimeInMs < start) {
                                start = item.startTimeInMs;
                            }
                            if (item.endTimeInMs > end) {
                                end = item.endTimeInMs;
                            }
                        }
                    }
                    Logger.warn(TAG, "pushtocloud overlapped in %d - %d", start, end); //NON-NLS
                }
                // Converts to seconds to match the sample timestamps; for example 1,000,000 ms
                // becomes 1000 s.
                int startInSeconds = (int) (start / 1000L);
                int endInSeconds = (int) (end / 1000L);
                // start database batch operation
                FlowManager.getDatabase(HealthDbMigrations.class).executeTransaction(db -> {
                    markSynced(syncedSectionTimes, success, startInSeconds, endInSeconds,
                            syncedSummaryTimes, db);
                });
            }
            replyToMessenger(resultMessenger, true, 0);
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to pushtocloud", e); //NON-NLS
            replyToMessenger(resultMessenger, false, 2);
        }
    }

    /**
     * On full success every pushed section is marked. Otherwise only sections with startInSeconds
     * <= time < endInSeconds are marked. For example, with a range of 1000 to 2800 s, a section at
     * 1000 is marked and one at 2800 is not. Every pushed summary is marked regardless of success.
     */
    private void markSynced(List<Integer> syncedSectionTimes, boolean success,
                            int startInSeconds, int endInSeconds,
                            List<Integer> syncedSummaryTimes, DbWrapper wrapper) {
        for (int item : syncedSectionTimes) {
            boolean isSynced = success || (item >= startInSeconds && item < endInSeconds);
            if (isSynced) {
                repository.setSummarySynced(item, true);
                Logger.info(TAG, "mark section %d as synced", item);
            }
        }
        for (int item : syncedSummaryTimes) {
            repository.setSectionSynced(item, true);
            Logger.info(TAG, "mark summary %d as synced", item);
        }
    }

    /**
     * Turns each section into a step_count and an exercise point covering 30 minutes, and each
     * summary into a distance and a calorie point with equal start and end. It appends included
     * timestamps to the two out-lists and records the overall time span. Example: timestamp 1000 s
     * gives start 1,000,000 ms and end 2,800,000 ms.
     */
    public static void buildPushPayload(Context context, DataSet2 dataSet,
                                        @NonNull Collection<StepSample> sections,
                                        @NonNull Collection<DistanceSample2> summaries,
                                        @NonNull List<Integer> syncedSectionTimes,
                                        @NonNull List<Integer> syncedSummaryTimes) {
        // Sentinels that, when left unchanged, mean no point was added, so the span fields are not
        // written.
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;

        long todayStart = DateUtils.getDayStart(System.currentTimeMillis()).getTimeInMillis();
        if (!sections.isEmpty()) {
            dataSet.points = new ArrayList<>();
            for (StepSample sample : sections) {
                DataSet2.Point pStep = new DataSet2.Point();
                DataSet2.Point pExercise = new DataSet2.Point();
                int sec = sample.timestamp;
                long ms = TimeUnit.SECONDS.toMillis(sec);
                long m30 = TimeUnit.MINUTES.toMillis(30L);
                long end0 = ms + m30;

                // Sections from today are held back and stay unsynced until a later day; summaries
                // below carry no such limit.
                if (ms > 0 && ms < todayStart) { // only samples from before today
                    if (ms < start) {
                        start = ms;
                    }
                    if (end0 > end) {
                        end = end0;
                    }
                    pExercise.start_time_millis = ms;
                    pStep.start_time_millis = ms;

                    pExercise.end_time_millis = end0;
                    pStep.end_time_millis = end0;

                    pStep.int_val = sample.steps;
                    pExercise.int_val = sample.exerciseMinutes;

                    pStep.data_type = "step_count";
                    pExercise.data_type = "exercise";

                    dataSet.points.add(pStep);
                    dataSet.points.add(pExercise);
                    syncedSectionTimes.add(sec);
                }
            }
        }

        // The points list is created here too, because the section branch may have been skipped.
        if (!summaries.isEmpty()) {
            if (dataSet.points == null) {
                dataSet.points = new ArrayList<>();
            }
            for (DistanceSample2 summary : summaries) {
                int sec = summary.timestamp;
                long ms = TimeUnit.SECONDS.toMillis(sec);
                // Non-positive timestamps are skipped and are not added to syncedSummaryTimes, so
                // they remain unsynced.
                if (ms <= 0) {
                    continue;
                }
                if (ms < start) {
                    start = ms;
                }
                // Summary points have zero length, so their own start also serves as a possible
                // end.
                if (ms > end) {
                    end = ms;
                }
                DataSet2.Point pDistance = new DataSet2.Point();
                DataSet2.Point pCalorie = new DataSet2.Point();
                pCalorie.start_time_millis = ms;
                pDistance.start_time_millis = ms;

                pCalorie.end_time_millis = ms;
                pDistance.end_time_millis = ms;

                pDistance.int_val = summary.distance;
                // The calorie value is truncated to an int by the cast.
                pCalorie.int_val = (int) summary.calorie;

                pDistance.data_type = "distance";
                pCalorie.data_type = "calorie";

                dataSet.points.add(pDistance);
                dataSet.points.add(pCalorie);
                syncedSummaryTimes.add(sec);
            }
        }

        if (start != Long.MAX_VALUE) {
            dataSet.min_start_time_ms = start;
        }
        if (end != Long.MIN_VALUE) {
            dataSet.max_end_time_ms = end;
        }
    }

    /**
     * A null messenger means the caller wants no reply, as with handleWearPushData.
     */
    private void replyToMessenger(Messenger messenger, boolean success, int errcode) {
        if (messenger == null) {
            return;
        }
        MessengerUtils.sendResult(messenger, DataSyncService.class.getName(), success, errcode);
    }

    /**
     * After storing the data, it acknowledges with the recorder's messageId so the wearable can
     * match the reply to its message. It then stores current_step through setStepGoal.
     */
    private void saveWearData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        Logger.debug(TAG, " saveWearData " + data);
        Recorder recorder = JSON.parseObject(data, Recorder.class);
        saveRecorderData(recorder);
        saveGoalSettings(recorder);

        MessageReply reply = new MessageReply();
        reply.messageId = recorder.messageId;
        byte[] content = JSON.toJSONBytes(reply);
        HealthMessenger.getStorage().sendMessage("/health/cmd_new_wear_push_to_phone", content);
        Logger.debug(TAG, "sync steps " + recorder.current_step);
        HealthMessenger.getStorage().setStepGoal(appContext, recorder.current_step);
    }

    /**
     * The synchronized wrapper lets outside callers send today's data under the same lock as the
     * pull methods.
     */
    public synchronized void requestPhonePull() {
        sendPullRequest();
    }

    public synchronized void logMotionEvent(String event) {
        Logger.debug(TAG, " syncMotionEvent " + event);
    }

    /**
     * Stamps the message with the current time; handlePullRequest treats any reply with a
     * messageId of 0 as a new request rather than an acknowledgement.
     */
    private void sendPullRequest() {
        Recorder recorder = buildLocalRecorder();
        recorder.messageId = System.currentTimeMillis();
        HealthMessenger.getStorage().sendMessage("/health/cmd_wear_pull_from_phone",
                JSON.toJSONBytes(recorder));
    }

    /**
     * Collects only today's data: every section becomes a step item and an exercise item at the
     * same time, and the day's single summary, if any, becomes one calorie item and one distance
     * item.
     */
    private Recorder buildLocalRecorder() {
        Recorder recorder = new Recorder();
        long now = System.currentTimeMillis();

        Collection<StepSample> sections = HealthConfigManager.getConfig()
                .getSectionsForDay(now);
        for (StepSample sample : sections) {
            int time = sample.timestamp;
            int step = sample.steps;
            int exercise = sample.exerciseMinutes;
            recorder.obtainSteps().add(new Recorder.Item(time, step));
            recorder.obtainTimeList().add(new Recorder.Item(time, exercise));
        }

        DistanceSample2 summary = HealthConfigManager.getConfig()
                .getSummaryForDay(now);
        if (summary != null) {
            int time = summary.timestamp;
            recorder.obtainCals().add(new Recorder.Item(time, (int) summary.calorie));
            recorder.obtainDistances().add(new Recorder.Item(time, summary.distance));
        }
        return recorder;
    }

    /**
     * Sends a Recorder carrying only the goal, on the same path used for pull data.
     */
    public synchronized void sendGoal(int goal) {
        Recorder recorder = new Recorder();
        recorder.goal = goal;
        HealthMessenger.getStorage().sendMessage("/health/cmd_wear_pull_from_phone",
                JSON.toJSONBytes(recorder));
    }

    public synchronized void sendHealthCountStart(int count) {
        Recorder recorder = new Recorder();
        recorder.health_count_start = count;
        HealthMessenger.getStorage().sendMessage("/health/cmd_wear_pull_from_phone",
                JSON.toJSONBytes(recorder));
    }

    /**
     * Sends an empty payload on the push path.
     */
    public void requestWearPush() {
        HealthMessenger.getStorage().sendMessage("/health/cmd_wear_push_to_phone",
                new byte[0]);
    }

    /**
     * Validates list sizes, merges the lists into keyed samples and saves the non-empty ones.
     * Heart rates and sleeps are forwarded to their own stores as they are.
     */
    private void saveRecorderData(Recorder recorder) {
        int distanceSize = recorder.distances == null ? 0 : recorder.distances.size();
        int calorieSize = recorder.cals == null ? 0 : recorder.cals.size();
        int stepSize = recorder.steps == null ? 0 : recorder.steps.size();
        int exerciseSize = recorder.time_list == null ? 0 : recorder.time_list.size();

        // Use SparseArray so that data have been sorted, from smallest to largest
        SparseArray<DistanceSample2> summaries = new SparseArray<>(distanceSize);
        SparseArray<StepSample> sections = new SparseArray<>(stepSize);

        // With debug logging on, a size mismatch throws and aborts the save; otherwise it is
        // logged and merging continues with whatever lists exist.
        if (distanceSize != calorieSize) {
            String message = "distance size " + distanceSize
                    + " and calorie size " + calorieSize
                    + " not equals!";
            if (Logger.isDebugEnabled()) {
                throw new IllegalArgumentException(message);
            } else {
                Logger.error(TAG, message);
            }
        }

        if (stepSize != exerciseSize) {
            String message = "step size " + stepSize
                    + " and exercise size " + exerciseSize
                    + " not equals!";
            if (Logger.isDebugEnabled()) {
                throw new IllegalArgumentException(message);
            } else {
                Logger.error(TAG, message);
            }
        }

        // Distance is merged before calorie into the same map, so entries in the same window share
        // one summary object.
        mergeDistanceCalorie(summaries, recorder.distances, DataType.Distance);
        mergeDistanceCalorie(summaries, recorder.cals, DataType.Calorie);

        mergeStepExercise(sections, recorder.steps, DataType.Step);
        mergeStepExercise(sections, recorder.time_list, DataType.Exercise);
        HealthDataManager.getInstance().getHeartRateStore().save(recorder.heart_rates);
        SleepDataManager.getInstance().saveNights(recorder.sleeps);

        for (int i = 0; i < summaries.size(); ++i) {
            DistanceSample2 summary = summaries.valueAt(i);
            // A sample whose values are both zero or unset is not saved.
            if (summary.distance <= 0 && summary.calorie <= 0) {
                continue;
            }
            Logger.info(TAG, "Update summary %s", summary);
            repository.saveSummary(summary, false);
        }
        for (int i = 0; i < sections.size(); ++i) {
            StepSample section = sections.valueAt(i);
            if (section.steps <= 0 && section.exerciseMinutes <= 0) {
                continue;
            }
            Logger.info(TAG, "Update section %s", section);
            repository.saveSection(section, false);
        }
        // Notification depends only on steps being present, so a recorder carrying only distance
        // or calories does not notify observers.
        if (stepSize > 0) {
            notifyDataChanged();
        }
    }

    /**
     * Keys summaries by DateUtils window index. Items are sorted newest first, so for each window
     * only the first item seen, which is the newest, is kept, and older items in that window are
     * skipped. Copying the list leaves the caller's order untouched.
     */
    private void mergeDistanceCalorie(@NonNull SparseArray<DistanceSample2> summaries,
                                      @Nullable List<Recorder.Item> list,
                                      @NonNull DataType type) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (type != DataType.Distance && type != DataType.Calorie) {
            return;
        }
        // we need to sort wear data ourselves to prevent duplicates
        List<Recorder.Item> sorted = new ArrayList<>(list);
        Collections.sort(sorted, TIME_DESC_COMPARATOR);
        // 0 serves as "no window yet"; this relies on toWindowIndex returning non-zero for
        // positive times.
        int previousSampleWindowIndex = 0; // valid value should be larger than zero
        for (Recorder.Item item : sorted) {
            int time = item.time;
            if (time <= 0) {
                continue;
            }

            // keep only the latest item of each window
            if (previousSampleWindowIndex == 0
                    || !DateUtils.isSameWindow(time, previousSampleWindowIndex)) {
                previousSampleWindowIndex = DateUtils.toWindowIndex(time);
            } else {
                // ignore the repetitive wear data
                continue;
            }

            DistanceSample2 summary = summaries.get(previousSampleWindowIndex);
            if (summary == null) {
                summary = new DistanceSample2();
            }
            // Keeps the newest time seen for the window, since distance and calorie passes may see
            // different times.
            if (time > summary.timestamp) {
                summary.timestamp = time;
            }
            if (type == DataType.Distance) {
                summary.distance = item.value;
            } else {
                summary.calorie = item.value;
            }
            // append on an existing key replaces the value in place, so a second pass into the
            // same window updates the shared summary.
            summaries.append(previousSampleWindowIndex, summary);
        }
    }

    /**
     * Keys sections by their exact second timestamp with no deduplication by window. If the same
     * time appears twice in one list, the later item overwrites the value.
     */
    private void mergeStepExercise(@NonNull SparseArray<StepSample> sections,
                                   @Nullable List<Recorder.Item> list,
                                   @NonNull DataType type) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (type != DataType.Step && type != DataType.Exercise) {
            return;
        }
        for (Recorder.Item item : list) {
            int time = item.time;
            if (time <= 0) {
                continue;
            }
            StepSample section = sections.get(time);
            if (section == null) {
                section = new StepSample();
            }
            // A new StepSample takes the item's time here; an existing one already has that time,
            // since the key is the time.
            if (time > section.timestamp) {
                section.timestamp = time;
            }
            if (type == DataType.Step) {
                section.steps = item.value;
            } else {
                section.exerciseMinutes = item.value;
            }
            // The key equals time here, so the step and exercise passes meet in one StepSample per
            // timestamp.
            sections.append(section.timestamp, section);
        }
    }

    /**
     * Posts to the main thread, and skips setting the changed flag when no notifier or no observer
     * exists.
     */
    private void notifyDataChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (changeNotifier == null || changeNotifier.countObservers() <= 0) {
                    return;
                }
                changeNotifier.markChanged();
                changeNotifier.notifyObservers();
            }
        });
    }

    /**
     * Builds a fresh SleepSummary every time, so a non-positive goal or health_count_start leaves
     * that field at its default instead of keeping the stored value. HealthTipDialog later formats
     * the step tip with deepSleep.
     */
    private void saveGoalSettings(Recorder recorder) {
        // always update goal settings when receiving wear data.
        SleepSummary ss = new SleepSummary();
        if (recorder.goal > 0) {
            ss.deepSleep = recorder.goal;
        }
        if (recorder.health_count_start > 0) {
            ss.lightSleep = recorder.health_count_start;
        }
        HealthMessenger.getStorage().setSleepSummary(appContext, ss);
    }

    /**
     * Saving must finish before pushing, so that the newly stored samples are among the unsynced
     * ones pushToCloud reads.
     */
    public synchronized void handleWearPushData(String data) {
        saveWearData(data);
        pushToCloud(null);
    }

    public boolean isPulling() {
        return pulling;
    }

    public Observable2<Boolean> getPullStateObservable() {
        return pullState;
    }

    /**
     * Whether {@link #pullFromWeb()} has stored data from the web before.
     */
    public boolean isPullFlagSet() {
        SharedPreferences sp = appContext.getSharedPreferences("health", Context.MODE_PRIVATE);
        int state = sp.getInt("pull", 0);
        return state == 1;
    }

    /**
     * apply() writes in the background, but later reads in this process already see the new value.
     */
    private void setPullFlag(boolean ok) {
        SharedPreferences settings = appContext.getSharedPreferences("health", Context.MODE_PRIVATE);
        settings.edit().putInt("pull", ok ? 1 : 0).apply();
    }

    public synchronized void reset() {

    }

    /**
     * Starts the service command first, then asks storage to request a full pull.
     */
    public static void requestFullPullFromWear(Context context) {
        DataSyncService.startCommand(context, "cmd_pull_full_from_wear");
        HealthMessenger.getStorage().requestFullPull(context);
    }

    /**
     * Holds one cloud section while its step and exercise halves are collected; -1 marks a half
     * not yet seen.
     */
    static class SectionHolder {
        int steps;
        int exercise;

        private SectionHolder() {}
    }

    /**
     * Holds one cloud summary while its distance and calorie halves are collected; -1 marks a half
     * not yet seen.
     */
    static class SummaryHolder {
        int distance;
        int calorie;

        private SummaryHolder() {}
    }
}
