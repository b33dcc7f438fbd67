/*
 * Loads one sport record by id on the health worker thread, turns its points into chart and list
 * series, and publishes them together on the main thread through observable values the screen
 * reaches through the getters. The profile must be set before loading for heart-rate zones to use
 * the user's age. Deletion runs the same way on the worker and reports true when done. Each worker
 * task builds its own store, bound to the signed-in account.
 */
package speech.sdk;

import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.companion.sport.viewmodel.pojo.UiTrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

/**
 * One sport record of the signed-in account and the series its points give: heart rate by zone,
 * speed (km/h), stride length (m) and frequency (steps/min), pace per km (minutes), route and swim
 * lengths; sample times are ms from the record's start. Reads run on the health worker thread;
 * values are published on the main thread.
 */
public class SportDetailViewModel extends BasePresenter2 {
    private final String sportId;
    private boolean imperial;
    private UserProfile profile;
    private final ObservableValue<SportRecordModel> record = new ObservableValue<>();
    private final ObservableValue<List<LevelSample>> heartRates = new ObservableValue<>();
    private final ObservableValue<List<DistanceSample>> strides = new ObservableValue<>();
    private final ObservableValue<List<PaceSample>> strideFrequencies = new ObservableValue<>();
    private final ObservableValue<List<UiTrain>> trainings = new ObservableValue<>();
    private final ObservableValue<List<Segment>> segments = new ObservableValue<>();
    private final ObservableValue<List<TimedRawSample>> speeds = new ObservableValue<>();
    private final ObservableValue<List<PathPoint>> path = new ObservableValue<>();
    private final ObservableValue<Boolean> deleteResult = new ObservableValue<>();
    private final ObservableValue<List<SwimSegment>> swimSegments = new ObservableValue<>();
    private final ObservableValue<List<SwimSegment>> swimDetails = new ObservableValue<>();

    public SportDetailViewModel(String sportId) {
        this.sportId = sportId;
    }

    public void setImperial(boolean imperial) {
        this.imperial = imperial;
    }

    public void setUserProfile(UserProfile profile) {
        this.profile = profile;
    }

    public Observable2<SportRecordModel> getRecord() {
        return record;
    }

    public Observable2<List<LevelSample>> getHeartRateSamples() {
        return heartRates;
    }

    public Observable2<List<DistanceSample>> getStrideSamples() {
        return strides;
    }

    public Observable2<List<PaceSample>> getPaceSamples() {
        return strideFrequencies;
    }

    public Observable2<List<UiTrain>> getTrainings() {
        return trainings;
    }

    public Observable2<List<Segment>> getSegments() {
        return segments;
    }

    public Observable2<List<TimedRawSample>> getSpeedSamples() {
        return speeds;
    }

    public Observable2<List<PathPoint>> getPathPoints() {
        return path;
    }

    public Observable2<Boolean> getDeleteResult() {
        return deleteResult;
    }

    public Observable2<List<SwimSegment>> getSwimSegments() {
        return swimSegments;
    }

    public Observable2<List<SwimSegment>> getSwimDetails() {
        return swimDetails;
    }

    private static SportRecordStore store() {
        SportRecordStore store = DbSportRecordStore.create(FitnessDatabaseProvider.getDao(AppContext.get()));
        // A new store is built on each call and bound to the account signed in at that moment.
        store.setAccountId(AccountPrefs.getInstance(AppContext.get()).getWwid());
        return store;
    }

    @Override
    protected void onLoad(CompositeSubscription subscriptions) {
        // The read is posted to the worker thread, and its results come back through the
        // observable values.
        HealthDataManager.getInstance().getWorkerHandler().post(this::load);
    }

    /** Marks the record deleted; true once done. */
    public void deleteRecord() {
        HealthDataManager.getInstance().getWorkerHandler().post(() -> {
            store().markDeleted(sportId);
            // If markDeleted throws, this post is skipped and no result is published.
            MainThread.getHandler().post(() -> deleteResult.setValue(true));
        });
    }

    private void load() {
        SportRecordStore store = store();
        SportRecordModel found = null;
        // All records of the account are scanned (no range, limit -1), and the last one with this
        // id is kept.
        for (SportRecordModel model : store.listRecords(null, null, -1)) {
            if (sportId.equals(model.id)) {
                found = model;
            }
        }
        if (found == null) {
            // An unknown id publishes nothing, so observers keep their previous values.
            return;
        }
        final SportRecordModel model = found;
        final List<SportPoint> points = store.getPoints(sportId).getPoints();
        final List<LevelSample> hr = new ArrayList<>();
        final List<TimedRawSample> speed = new ArrayList<>();
        final List<DistanceSample> stride = new ArrayList<>();
        final List<PaceSample> cadence = new ArrayList<>();
        final List<Segment> paces = new ArrayList<>();
        final List<PathPoint> route = new ArrayList<>();
        final List<SwimSegment> swim = new ArrayList<>();
        // Without a profile, heart-rate levels are computed with age 0.
        int age = profile == null ? 0 : profile.age;
        SportPoint last = null;
        SportPoint kmStart = null;
        for (SportPoint point : points) {
            if (point.heart > 0) {
                hr.add(new LevelSample(point.time - model.startTime, point.heart, HeartRateLevel.levelOf(point.heart, age)));
            }
            // Zero speed is kept; only the -1 of a missing value is dropped.
            if (point.speed >= 0f) {
                speed.add(new TimedRawSample(point.time - model.startTime, point.speed));
            }
            if (point.location != null && point.location.isValid()) {
                // A missing speed (-1) is stored as 0 on the route.
                route.add(new PathPoint(point.location.latitude, point.location.longitude, Math.max(0f, point.speed)));
            }
            // Stride and cadence need a previous point with fewer, known steps and an earlier
            // time, which keeps both divisors above zero. Example: steps 100 to 130, distance 200
            // to 239 m, time 10000 to 30000 ms give a 1.3 m stride and 30 * 60000 / 20000 = 90
            // steps per minute.
            if (last != null && point.step > last.step && last.step >= 0 && point.time > last.time) {
                if (point.distance >= 0 && last.distance >= 0) {
                    stride.add(new DistanceSample(point.time - model.startTime, (point.distance - last.distance) / (float) (point.step - last.step)));
                }
                cadence.add(new PaceSample(point.time - model.startTime, (point.step - last.step) * 60000f / (point.time - last.time)));
            }
            if (point.distance >= 0) {
                // The first point with a distance anchors the first split.
                if (kmStart == null) {
                    kmStart = point;
                } else if (point.distance / 1000 > kmStart.distance / 1000) {
                    float minutes = (point.time - kmStart.time) / 60000f * 1000f / (point.distance - kmStart.distance);
                    paces.add(new Segment(paces.size() + 1, minutes, minutes));
                    kmStart = point;
                }
            }
            if (point.swimTrips > 0f && model.swimPoolLength > 0) {
                SwimSegment segment = new SwimSegment();
                segment.index = swim.size() + 1;
                segment.distance = Math.round(point.swimTrips * model.swimPoolLength);
                // Swim pace is the seconds since the previous point, but only when that point also
                // had trips; otherwise it is 0.
                SportPoint previous = last != null && last.swimTrips > 0f ? last : null;
                segment.pace = previous == null ? 0f : (point.time - previous.time) / 1000f;
                segment.stroke = Math.max(0, point.swimStroke);
                // speed holds strokes per minute: 20 strokes over a 40 s pace give 30.
                segment.speed = segment.pace > 0f ? Math.round(segment.stroke * 60f / segment.pace) : 0;
                swim.add(segment);
            }
            // last is set to every point, whatever filters it passed, so the step and swim checks
            // compare with the sample just before.
            last = point;
        }
        // All series are set together in one main-thread task after the worker has built them;
        // swimSegments and swimDetails get the same list.
        MainThread.getHandler().post(() -> {
            record.setValue(model);
            heartRates.setValue(hr);
            speeds.setValue(speed);
            strides.setValue(stride);
            strideFrequencies.setValue(cadence);
            segments.setValue(paces);
            trainings.setValue(Collections.<UiTrain>emptyList());
            path.setValue(route);
            swimSegments.setValue(swim);
            swimDetails.setValue(swim);
        });
    }
}
