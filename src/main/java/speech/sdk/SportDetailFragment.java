/*
 * Shows the detail screen for one recorded workout, picked by the "sportId" and "type" fragment
 * arguments, as a summary header plus heart-rate, speed, pace, stride, path, training and swimming
 * sections. buildModel reads the arguments and builds the SportDetailViewModel, onCreateView looks
 * up the widgets and hides the sections the sport type does not use, and bindViewModel subscribes
 * one update method per view-model stream. Those update methods share mutable fields: updateRecord
 * sets durationMinutes, totalDistance, averageHeartRate and averagePace, which the other updates
 * read, and each calculator call writes into the one SportStats object. Clicks open info dialogs,
 * start sharing, delete the record after confirmation or close the activity.
 */
package speech.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.health.companion.HealthSportSharesActivity;
import com.torsazo.health.companion.sport.view.HealthSportSwimmingView;
import com.torsazo.health.companion.sport.view.HeartRateView;
import com.torsazo.health.companion.sport.view.PaceView;
import com.torsazo.health.companion.sport.view.PercentView;
import com.torsazo.health.companion.sport.view.SpeedView;
import com.torsazo.health.companion.sport.view.StrideView;
import com.torsazo.health.companion.sport.view.TrainingView;
import com.torsazo.health.companion.sport.viewmodel.pojo.UiTrain;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own DetailView and as the single click listener for every button, info icon and
 * dialog close button; onClick dispatches on the view id.
 */
public class SportDetailFragment extends BaseFragment2 implements View.OnClickListener, DetailView<SportDetailViewModel> {
    /**
     * Record id from the "sportId" argument; also forwarded to the share screen.
     */
    private String sportId;
    /**
     * Rounded workout length set in updateRecord and passed to every diagram. It stays 0 until a
     * record has arrived, so any diagram filled earlier gets 0.
     */
    private int durationMinutes;
    /**
     * Record distance kept from updateRecord so updatePath can format the same figure in its path
     * texts.
     */
    private int totalDistance;
    /**
     * Average heart rate from the record, non-swim types only. While it is 0 or less,
     * updateHeartRate shows the "invalid" average text.
     */
    private int averageHeartRate;
    /**
     * Pace from SportCalculator.calcPace, kept so updateSegments can format the average pace after
     * the record has arrived.
     */
    private float averagePace;
    /**
     * Holds profile.age as set in buildModel. It is passed unchanged to calcHeartRateZones and to
     * the heart-rate diagram.
     */
    private int maxHeartRate;
    /**
     * Holds every view-model binding. bindViewModel clears it before binding again, so observers
     * from an earlier view model stop delivering.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Scratch results shared by all update methods. Each SportStatsCalculator call fills some
     * fields, and the same method then reads them back for its texts.
     */
    private SportStats statistics = new SportStats();
    /**
     * Unit choice read once in buildModel and used for all formatting except showSwimSegments,
     * which asks UnitsUtility again.
     */
    private boolean isImperial;
    /**
     * Set from SportShareUtils.isBandSport. When true, target texts and stride diagrams are
     * hidden, the stride/pace texts are not updated, and an empty path or segment list hides its
     * section.
     */
    private boolean isIndoorSport;
    private SportType sportType;
    /**
     * Set only in bindViewModel; the delete confirmation uses it to call deleteRecord.
     */
    private SportDetailViewModel viewModel;

    private ImageView background;
    private TextView typeTitle;
    private TextView durationTitle;
    private ImageButton shareButton;
    private PercentView percentView;
    private ImageView heartRateInfo;
    private HeartRateView heartRateDiagram;
    private TextView heartRateAverage;
    private TextView heartRateLossWeight;
    private TextView heartRateImprove;
    private SpeedView speedDiagram;
    private TextView speedAverage;
    private TextView speedMax;
    private ImageView paceInfo;
    private PaceView paceDiagram;
    private TextView paceAverage;
    private TextView paceMax;
    private ImageView pathInfo;
    private ImageView pathNoIcon;
    private TextView pathNoContent;
    private ViewGroup mapContainer;
    /**
     * Map holder the data provider creates inside mapContainer; it must exist before
     * createPathTracker builds the tracker on it.
     */
    private MapContainer mapController;
    private TextView pathDistance;
    private View pathSpeedView;
    private TextView pathAvgSpeed;
    private TrainingView trainingDiagram;
    private StrideView strideDiagram;
    private TextView strideAverage;
    private StrideView strideFreDiagram;
    private TextView strideFreAverage;

    /**
     * Stays null unless SportShareUtils.isShareable(sportType) is true, so every use checks for
     * null.
     */
    private PathTracker pathTracker;

    // Data sections.
    private RelativeLayout dataSummary;
    private TextView distanceText;
    private TextView distanceUnit;
    private TextView durationText;
    private TextView calorieText;
    private TextView heartRateText;
    private TextView heartRateValue;
    private TextView heartRateUnit;
    private TextView speedText;
    private TextView speedValue;
    private TextView speedUnit;
    private TextView targetValue;
    private TextView targetText;
    private TextView targetUnit;

    // Show/hide layouts.
    private RelativeLayout heartRateSummary;
    private RelativeLayout speedSummary;
    private RelativeLayout paceSummary;
    private RelativeLayout strideSummary;
    private RelativeLayout strideFreSummary;
    private RelativeLayout pathSummary;
    private RelativeLayout trainingSummary;

    // Training section.
    private TextView trainingComplete;

    // Swimming details
    private HealthSportSwimmingView swimmingView;

    /**
     * Most recently shown info dialog; both show methods replace it with a new Dialog.
     */
    private Dialog infoDialog;
    /**
     * Built lazily once by showDeleteConfirm and reused for later delete requests.
     */
    private ConfirmDialog confirmDialog;

    @Override
    @NonNull
    protected BasePresenter2 buildModel() {
        // Runs first so EmptyDataPainter is set up with the context before anything that draws
        // data.
        EmptyDataPainter.init(getContext());

        // Reads the arguments that the share intent in onClick also uses; sportType must be set
        // here before onCreateView, since setupSummaryVisibility switches on it and a switch on a
        // null enum throws NullPointerException.
        sportId = getArguments().getString("sportId");
        sportType = (SportType) getArguments().getSerializable("type");
        isIndoorSport = SportShareUtils.isBandSport(sportType);
        isImperial = UnitsUtility.isImperial(getActivity());

        // create model.
        UserProfile profile = UserProfile.create("", "", "",
                SportDataManager.getProvider().getUserInfo(getContext()).profileData);
        // The heart-rate zones and chart are worked out from the age (220 - age is the maximum).
        maxHeartRate = profile.age;

        // Kept in a local; the field is set later, when bindViewModel receives the model.
        SportDetailViewModel viewModel = new SportDetailViewModel(sportId);
        viewModel.setImperial(isImperial);
        viewModel.setUserProfile(profile);
        return viewModel;
    }

    @Override
    @NonNull
    protected DetailView getPresenter() {
        // The fragment itself serves as the view that receives the view model.
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void bindViewModel(final SportDetailViewModel viewModel) {
        this.viewModel = viewModel;
        // Drops all earlier subscriptions before binding, so calling bind twice never leaves two
        // observers per stream.
        subscriptions.clear();
        // A null model leaves everything unbound and the field null.
        if (viewModel == null) {
            return;
        }

        // bind data source.
        {
            // The heart-rate observer is bound before the record observer. If it fires first,
            // averageHeartRate and durationMinutes are still 0.
            subscriptions.add(ObserverBinder.bind(viewModel.getHeartRateSamples(), new DataObserver<List<LevelSample>>() {
                @Override
                public void update(Observable2<List<LevelSample>> o, List<LevelSample> arg) {
                    updateHeartRate(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getRecord(), new DataObserver<SportRecordModel>() {
                @Override
                public void update(Observable2<SportRecordModel> o, SportRecordModel arg) {
                    updateRecord(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getStrideSamples(), new DataObserver<List<DistanceSample>>() {
                @Override
                public void update(Observable2<List<DistanceSample>> o, List<DistanceSample> arg) {
                    updateStrides(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getPaceSamples(), new DataObserver<List<PaceSample>>() {
                @Override
                public void update(Observable2<List<PaceSample>> o, List<PaceSample> arg) {
                    updatePaces(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getTrainings(), new DataObserver<List<UiTrain>>() {
                @Override
                public void update(Observable2<List<UiTrain>> o, List<UiTrain> arg) {
                    updateTraining(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getSegments(), new DataObserver<List<Segment>>() {
                @Override
                public void update(Observable2<List<Segment>> o, List<Segment> arg) {
                    updateSegments(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getSpeedSamples(), new DataObserver<List<TimedRawSample>>() {
                @Override
                public void update(Observable2<List<TimedRawSample>> o, List<TimedRawSample> arg) {
                    updateSpeed(o, arg);
                }
            }));
            subscriptions.add(ObserverBinder.bind(viewModel.getPathPoints(), new DataObserver<List<PathPoint>>() {
                @Override
                public void update(Observable2<List<PathPoint>> o, List<PathPoint> arg) {
                    updatePath(o, arg);
                }
            }));
            // Fires with the outcome of viewModel.deleteRecord; only true closes the screen.
            subscriptions.add(ObserverBinder.bind(viewModel.getDeleteResult(), new DataObserver<Boolean>() {
                @Override
                public void update(Observable2<Boolean> o, Boolean arg) {
                    updateDelete(o, arg);
                }
            }));
            // The swim streams are bound only for swimming, the one type whose
            // setupSummaryVisibility case shows swimmingView.
            if (sportType == SportType.Swimming) {
                subscriptions.add(ObserverBinder.bind(viewModel.getSwimSegments(), (o, arg) -> showSwimSegments(o, arg)));
                subscriptions.add(ObserverBinder.bind(viewModel.getSwimDetails(), (o, arg) -> showSwimmingDetail(o, arg)));
            }
        }
    }

    /**
     * Passes the swim segments to the swimming view and puts SportShareUtils.calcPercent of them,
     * formatted as SwimPace, into the speed value slot. For swimming, updateRecord changes that
     * slot's label and unit but never its value.
     */
    private void showSwimSegments(Observable2 o, List arg) {
        swimmingView.setSwimmingSegment(arg);
        speedValue.setText(SportFormatter.formatValue(SportDataType.SwimPace, SportShareUtils.calcPercent(arg), UnitsUtility.isImperial(getContext())));
    }

    /**
     * Switches the swimming view to its detailed mode before giving it the detail list, and passes
     * this fragment along with the segments.
     */
    private void showSwimmingDetail(Observable2 o, List arg) {
        swimmingView.setDetailed(true);
        swimmingView.setSegments(arg, this);
    }
        /**
         * Redraws the heart-rate section. On an empty list the diagram still gets an empty list
         * plus whatever statistics already holds, and the improve and weight-loss texts switch to
         * their "invalid" strings.
         */
        private void updateHeartRate(Observable2<List<LevelSample>> o, List<LevelSample> arg) {
            boolean empty = SportShareUtils.isEmpty(arg);
            // Copies the samples into a new list, so calcHeartRateZones works on that copy and not
            // on the list from the stream.
            List<LevelSample> segments = new ArrayList<>();
            if (!empty) {
                for (LevelSample sample : arg) {
                    segments.add(sample);
                }
                // Replaces the copy with the calculator's result and fills statistics with
                // heartRates, timestamps, duration, maxHeartRate, sampleCount and calories, which
                // the lines below read.
                segments = SportStatsCalculator.calcHeartRateZones(segments, maxHeartRate, statistics);
            }
            heartRateDiagram.setData(segments, maxHeartRate, statistics.heartRates, statistics.timestamps,
                                        statistics.duration, statistics.maxHeartRate, durationMinutes);

            // sampleCount and calories come from the calcHeartRateZones call above; the two texts
            // fall back to "invalid" only when the list was empty.
            heartRateImprove.setText(empty? getString(R.string.health_sport_detail_heartrate_improve_time_invalid) :
                    getString(R.string.health_sport_detail_heartrate_improve_time, statistics.sampleCount));
            heartRateLossWeight.setText(empty? getString(R.string.health_sport_detail_heartrate_lossWeight_time_invalid) :
                    getString(R.string.health_sport_detail_heartrate_lossWeight_time, statistics.calories));
            // Depends on updateRecord, not on the samples: a non-swim record with heart 0, or no
            // record yet, gives the "invalid" average.
            heartRateAverage.setText(averageHeartRate <= 0? getString(R.string.health_sport_detail_heartrate_average_invalid) :
                    getString(R.string.health_sport_detail_heartrate_average, averageHeartRate));
        }

    /**
     * Fills the header and summary row from the record and stores the values the other update
     * methods read (durationMinutes, totalDistance, averageHeartRate, averagePace). Several texts
     * set here (stride, stride frequency, average pace) are written again by the sample updates
     * when those arrive.
     */
    private void updateRecord(Observable2<SportRecordModel> o, SportRecordModel arg) {
        // Rounds the record time up to whole minutes with Math.ceil, then applies
        // SportShareUtils.ceilDivideBy3 to that count; the result is the duration every diagram
        // receives.
        durationMinutes = SportShareUtils.ceilDivideBy3 ((int) Math.ceil(UnitsUtility.Time.ms2min(arg.time)));
        SportShareUtils.bindHeader(getContext(), typeTitle, durationTitle, sportType, arg);

        distanceText.setText(SportFormatter.formatValue(SportDataType.Distance, arg.distance, isImperial));
        distanceUnit.setText(SportFormatter.getUnit(getResources(), isImperial, SportDataType.Distance));
        // Stored unformatted so updatePath can format it with the same unit choice.
        totalDistance = arg.distance;

        // Swimming replaces the distance with pool length times trips, cast to int; for example 25
        // × 40 gives 1000, which is then formatted as SwimDistance.
        if (arg.type == SportType.Swimming) {
            distanceText.setText(SportFormatter.formatValue(SportDataType.SwimDistance, (int) (arg.swimPoolLength *arg.swimTrips), isImperial));
            distanceUnit.setText(SportFormatter.getUnit(getResources(), isImperial, SportDataType.SwimDistance));
        }

        durationText.setText(SportFormatter.formatDuration(arg.time, false));
        calorieText.setText(SportFormatter.formatValue(SportDataType.Calorie, arg.calorie, isImperial));

        // Stored for updateSegments, which formats it only after segments arrive.
        averagePace = SportCalculator.calcPace(arg);

        // For swimming the speed row is relabelled as swim pace with a per-100-pool-length unit,
        // and the heart-rate row shows the trip count instead of a heart rate. averageHeartRate is
        // then left unchanged.
        if (arg.type == SportType.Swimming) {
            speedText.setText(R.string.swim_segment_pace);
            speedUnit.setText(SportFormatter.formatValue(SportDataType.SwimPoolLength, 100.0F, isImperial) +
                    SportFormatter.getUnit(getResources(), isImperial, SportDataType.SwimPoolLength));
            heartRateText.setText(R.string.swim_trips);
            // Trips are truncated to a whole number: 12.0 shows as "12".
            heartRateValue.setText(String.valueOf((int) arg.swimTrips));
            heartRateUnit.setText(SportFormatter.getUnit(getResources(), isImperial, SportDataType.SwimTrips));
        } else {
            averageHeartRate = arg.heart;
            heartRateValue.setText(SportFormatter.formatValue(SportDataType.HeartRate, averageHeartRate, isImperial));
            speedValue.setText(SportFormatter.formatValue(SportDataType.Speed, SportCalculator.calcSpeed(arg), isImperial));
            speedUnit.setText(SportFormatter.getUnit(getResources(), isImperial, SportDataType.Speed));
        }
        // Target texts are skipped for indoor sports, matching hideUnsupportedViews.
        updateTargetText(arg);

        float percent = arg.getPercentCompletion();
        // Negative completion is clamped to 0 and the cast truncates, so -5 shows 0 and 87.9 shows
        // 87.
        percent = percent < 0 ? 0 : percent;
        percentView.setPercent((int) percent, sportType);

        // Preliminary stride-frequency and stride texts from record totals; updateStrides and
        // updatePaces overwrite them with sample averages unless the sport is indoor.
        strideFreAverage.setText(getString(R.string.health_sport_detail_stridefre_average,
                SportCalculator.calcStrideFrequency(arg)));
        strideAverage.setText(getString(R.string.health_sport_detail_stride_average,
                SportCalculator.calcStride(arg), StepLengthUtils.getStepLengthUnit(getContext(), isImperial)));

        paceAverage.setText(getString(R.string.health_sport_detail_pace_average,
                SportFormatter.formatValue(SportDataType.Pace, SportCalculator.calcPace(arg), isImperial),
                SportFormatter.getUnit(getResources(), isImperial, SportDataType.Pace)));

        // Always given pool data, even for non-swim types whose swimming view is hidden.
        swimmingView.setPoolInfo(arg.swimTrips, arg.swimPoolLength);
    }

    /**
     * calcAverageInto fills statistics.distance, which the stride text reads. The diagram is fed
     * even for indoor sports, where hideUnsupportedViews has hidden it.
     */
    private void updateStrides(Observable2<List<DistanceSample>> o, List<DistanceSample> arg) {
        boolean empty = SportShareUtils.isEmpty(arg);
        SportStatsCalculator.calcAverageInto(arg, statistics);
        String strideUnit = StepLengthUtils.getStepLengthUnit(getContext(), isImperial);
        // Indoor sports keep the text updateRecord wrote; the unbraced if covers only the setText
        // statement, not the diagram call.
        if(!isIndoorSport)
        strideAverage.setText(empty? getString(R.string.health_sport_detail_stride_average_invalid, strideUnit) : getString(R.string.health_sport_detail_stride_average,
                statistics.distance, strideUnit));
        strideDiagram.setData(arg, true, durationMinutes);
    }

    /**
     * calcRoundedAverage fills statistics.pace, shown as the stride-frequency average. The false
     * flag marks this StrideView as the frequency diagram, unlike the true passed by
     * updateStrides.
     */
    private void updatePaces(Observable2<List<PaceSample>> o, List<PaceSample> arg) {
        boolean empty = SportShareUtils.isEmpty(arg);
        SportStatsCalculator.calcRoundedAverage(arg, statistics);
        // As in updateStrides, this if guards only the text; strideFreDiagram is always given
        // data.
        if(!isIndoorSport)
        strideFreAverage.setText(empty? getString(R.string.health_sport_detail_stridefre_average_invalid) : getString(R.string.health_sport_detail_stridefre_average,
                statistics.pace));
        strideFreDiagram.setData(arg, false, durationMinutes);
    }

    /**
     * Sets the completion text and hands the entries to the training diagram, which also receives
     * durationMinutes.
     */
    private void updateTraining(Observable2<List<UiTrain>> o, List<UiTrain> arg) {
        int complete = 0;
        boolean empty = SportShareUtils.isEmpty(arg);
        if(!empty) {
            // Half of the entries, rounded up.
            int size = arg.size();
            // For example 5 entries give 5/2 + 1 = 3 and 4 entries give 2; an empty or missing
            // list leaves complete at 0 and uses the "invalid" string.
            if(size%2 == 0)
                complete = size/2;
            else
                complete = size/2 +1;
        }
        // The same count fills both placeholders of the completion string.
        trainingComplete.setText(empty? getString(R.string.health_sport_detail_training_complete_invalid) : getString(R.string.health_sport_detail_training_complete, complete, complete));
        trainingDiagram.setTrainings(arg, durationMinutes);
    }

    /**
     * calcSpeedStats fills avgSpeed and maxSpeed. An indoor sport with no segments hides the pace
     * diagram; every other case draws it against the average speed.
     */
    private void updateSegments(Observable2<List<Segment>> o, List<Segment> arg) {
        boolean empty = SportShareUtils.isEmpty(arg);
        SportStatsCalculator.calcSpeedStats(arg, statistics);
        if(isIndoorSport && empty)
            paceDiagram.setVisibility(View.GONE);
        else
            paceDiagram.setPaceData(arg, statistics.avgSpeed, durationMinutes);

        // Pace texts are written only for non-indoor sports; indoor sports keep what updateRecord
        // set.
        String paceUnit = SportFormatter.getUnit(getResources(), isImperial, SportDataType.Pace);
        // Max pace in seconds.
        int avg = (int)(statistics.maxSpeed * 60.0F);
        if(!isIndoorSport) {
            // The whole number of seconds is split into minutes and seconds: with maxSpeed 5.5 the
            // value is 330, shown as 5 and 30.
            paceMax.setText(empty ? getString(R.string.health_sport_detail_pace_max_invalid, paceUnit) : getString(R.string.health_sport_detail_pace_max, avg / 60, avg % 60, paceUnit));
            // The average uses the record's pace from updateRecord, not a segment average, so it
            // shows the default 0 pace if segments arrive first.
            paceAverage.setText(empty ? getString(R.string.health_sport_detail_pace_average_invalid, paceUnit) : getString(R.string.health_sport_detail_pace_average,
                    SportFormatter.formatValue(SportDataType.Pace, averagePace, isImperial), paceUnit));
        }
    }

    /**
     * Draws the speed diagram and writes the max, average and path-average speed texts from
     * calcPeak results, rounded with Math.round, so 12.5 shows as 13.
     */
    private void updateSpeed(Observable2<List<TimedRawSample>> o, List<TimedRawSample> arg) {
        boolean empty = SportShareUtils.isEmpty(arg);
        // An empty list for an auto-type sport hides the speed section and returns before
        // calcPeak, so statistics keeps its earlier speed values.
        if(empty && sportType.isAutoSport()) {
            speedSummary.setVisibility(View.GONE);
            return;
        }
        // calcPeak fills cadence, altitude and speed in statistics. The diagram receives cadence
        // and altitude, the max text shows rounded altitude, and both average texts show rounded
        // speed.
        SportStatsCalculator.calcPeak(arg, statistics);
        speedDiagram.setData(arg, statistics.cadence, statistics.altitude, durationMinutes);
        String speedUnit = SportFormatter.getUnit(getResources(), isImperial, SportDataType.Speed);
        speedMax.setText(empty? getString(R.string.health_sport_detail_speed_max_invalid, speedUnit) : getString(R.string.health_sport_detail_speed_max,
                Math.round(statistics.altitude), speedUnit));
        speedAverage.setText(empty? getString(R.string.health_sport_detail_speed_average_invalid, speedUnit) : getString(R.string.health_sport_detail_speed_average,
                Math.round(statistics.speed), speedUnit));
        pathAvgSpeed.setText(empty? getString(R.string.health_sport_detail_speed_average_invalid, speedUnit) : getString(R.string.health_sport_path_avg_speed_text,
                Math.round(statistics.speed), speedUnit));
    }

    /**
     * Chooses one of three path states from the number of points: hidden, placeholder, or map
     * drawn by the tracker.
     */
    private void updatePath(Observable2<List<PathPoint>> o, List<PathPoint> arg) {
        // Fewer than two points count as no path, so a single point is handled like an empty list.
        boolean pathEmpty = arg.size()< 2;
        // With no path, indoor and auto sports drop the section entirely.
        if(pathEmpty && (isIndoorSport || sportType.isAutoSport())) {
            pathSummary.setVisibility(View.GONE);
            return;
        }
        // Any other sport without a path keeps the section with a rounded placeholder image and a
        // notice, hides the map and the speed line, and still shows the total distance through the
        // "invalid" string.
        if(pathEmpty) {
            pathDistance.setText(getString(R.string.health_sport_detail_path_distance_invalid,
                    SportFormatter.formatValue(SportDataType.Distance, totalDistance, isImperial),
                    SportFormatter.getUnit(getResources(), isImperial, SportDataType.Distance)));
            pathNoIcon.setVisibility(View.VISIBLE);
            pathNoIcon.setImageDrawable(createDefaultMapIcon());
            pathNoContent.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.GONE);
            pathSpeedView.setVisibility(View.GONE);

        } else {
            // With a path, the speed line is shown and the distance string is the valid variant.
            pathSpeedView.setVisibility(View.VISIBLE);
            pathDistance.setText(getString(R.string.health_sport_detail_path_distance,
                    SportFormatter.formatValue(SportDataType.Distance, totalDistance, isImperial),
                    SportFormatter.getUnit(getResources(), isImperial, SportDataType.Distance)));

            // Only shareable sport types have a tracker; for the rest the map container stays
            // without a path even though points exist.
            if(pathTracker != null) {
                // Passes the points with a label made by joining the formatted distance and its
                // unit, for example "5.2" and "km" as "5.2km".
                pathTracker.setPath(arg,
                        SportFormatter.formatValue(SportDataType.Distance, totalDistance, isImperial)+
                                SportFormatter.getUnit(getResources(), isImperial,SportDataType.Distance));
            }
        }
    }

    /**
     * Reacts only to a true delete result by closing the host activity and showing a short success
     * toast; false leaves the screen as is.
     */
    private void updateDelete(Observable2<Boolean> o, Boolean arg) {
        if(arg) {
            getActivity().finish();
            Toast.makeText(getActivity(), R.string.health_sport_detail_delete_success,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the placeholder for a missing path: the default map bitmap with corners rounded by
     * the small common spacing dimension and anti-aliasing on.
     */
    private RoundedBitmapDrawable createDefaultMapIcon() {
        Resources res = getResources();
        final float corner = res.getDimensionPixelSize(
            R.dimen.health_common_space_small);
        RoundedBitmapDrawable iconDrawable = RoundedBitmapDrawableFactory.create(res,
            BitmapFactory.decodeResource(res, R.drawable.map_gps_default));
        iconDrawable.setCornerRadius(corner);
        iconDrawable.setAntiAlias(true);
        return iconDrawable;
    }

    /**
     * The target value and unit both come from the record's own targetType, so a distance target
     * and a duration target each format in their own unit.
     */
    private void updateTargetText(SportRecordModel arg) {
        if (!isIndoorSport) {
            SportDataType targetType = arg.targetType;
            targetValue.setText(SportFormatter.formatValue(targetType, arg.targetValue, isImperial));
            targetUnit.setText(SportFormatter.getUnit(getResources(), isImperial, targetType));
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.health_fragment_sport_detail, container, false);

        background = (ImageView) rootView.findViewById(R.id.background);
        typeTitle = (TextView) rootView.findViewById(R.id.type_title);
        FontHelper.applyFont(typeTitle);
        durationTitle = (TextView) rootView.findViewById(R.id.duration_title);
        FontHelper.applyFont(durationTitle);

        shareButton = (ImageButton) rootView.findViewById(R.id.bt_share);
        shareButton.setOnClickListener(this);
        rootView.findViewById(R.id.base_title_bar_back).setOnClickListener(this);
        rootView.findViewById(R.id.bt_delete).setOnClickListener(this);

        percentView = (PercentView) rootView.findViewById(R.id.percent);

        heartRateInfo = (ImageView) rootView.findViewById(R.id.heart_rate_info);
        heartRateInfo.setOnClickListener(this);
        heartRateDiagram = (HeartRateView) rootView.findViewById(R.id.heart_rate_diagram);
        heartRateAverage = (TextView) rootView.findViewById(R.id.heart_rate_average);
        FontHelper.applyFont(heartRateAverage);
        heartRateLossWeight = (TextView) rootView.findViewById(R.id.heart_rate_lossweight);
        FontHelper.applyFont(heartRateLossWeight);
        heartRateImprove = (TextView) rootView.findViewById(R.id.heart_rate_improve);
        FontHelper.applyFont(heartRateImprove);

        speedDiagram = (SpeedView) rootView.findViewById(R.id.speed_diagram);
        speedAverage = (TextView) rootView.findViewById(R.id.speed_average);
        FontHelper.applyFont(speedAverage);
        speedMax = (TextView) rootView.findViewById(R.id.speed_max);
        FontHelper.applyFont(speedMax);

        paceInfo = (ImageView) rootView.findViewById(R.id.pace_info);
        paceInfo.setOnClickListener(this);
        paceDiagram = (PaceView) rootView.findViewById(R.id.pace_diagram);
        paceAverage = (TextView) rootView.findViewById(R.id.pace_average);
        FontHelper.applyFont(paceAverage);
        paceMax = (TextView) rootView.findViewById(R.id.pace_max);
        FontHelper.applyFont(paceMax);

        strideDiagram = (StrideView) rootView.findViewById(R.id.stride_diagram);
        strideAverage = (TextView) rootView.findViewById(R.id.stride_average);
        FontHelper.applyFont(strideAverage);

        strideFreDiagram = (StrideView) rootView.findViewById(R.id.strideFre_diagram);
        strideFreAverage = (TextView) rootView.findViewById(R.id.strideFre_average);
        FontHelper.applyFont(strideFreAverage);

        pathInfo = (ImageView) rootView.findViewById(R.id.path_info);
        pathInfo.setOnClickListener(this);
        pathNoIcon = (ImageView) rootView.findViewById(R.id.path_no);
        pathNoContent = (TextView) rootView.findViewById(R.id.path_no_content);
        mapContainer = (ViewGroup) rootView.findViewById(R.id.map_container);
        // The map container must be created before createPathTracker below, which passes
        // mapController into the PathTracker.
        mapController = SportDataManager.getProvider().createMapContainer(mapContainer);
        pathDistance = (TextView) rootView.findViewById(R.id.path_distance);
        pathSpeedView = rootView.findViewById(R.id.path_speed_view);
        pathAvgSpeed = (TextView) rootView.findViewById(R.id.path_avg_speed);
        FontHelper.applyFont(pathDistance);
        createPathTracker();

        trainingDiagram = (TrainingView) rootView.findViewById(R.id.training_diagram);

        dataSummary = (RelativeLayout) rootView.findViewById(R.id.data_summary);
        distanceText = (TextView) rootView.findViewById(R.id.distance);
        distanceUnit = (TextView) rootView.findViewById(R.id.distance_unit);
        FontHelper.applyFont(distanceText);
        durationText = (TextView) rootView.findViewById(R.id.duration);
        FontHelper.applyFont(durationText);
        calorieText = (TextView) rootView.findViewById(R.id.calorie);
        FontHelper.applyFont(calorieText);
        heartRateText = (TextView) rootView.findViewById(R.id.heart_rate_text);
        heartRateUnit = (TextView) rootView.findViewById(R.id.heart_rate_unit);
        heartRateValue = (TextView) rootView.findViewById(R.id.heart_rate);
        FontHelper.applyFont(heartRateValue);
        speedText = (TextView) rootView.findViewById(R.id.speed_text);
        speedValue = (TextView) rootView.findViewById(R.id.speed);
        FontHelper.applyFont(speedValue);
        speedUnit = (TextView) rootView.findViewById(R.id.speed_unit);
        targetValue = (TextView) rootView.findViewById(R.id.target);
        FontHelper.applyFont(targetValue);
        targetText = (TextView) rootView.findViewById(R.id.target_text);
        targetUnit = (TextView) rootView.findViewById(R.id.target_unit);

        heartRateSummary = (RelativeLayout) rootView.findViewById(R.id.heart_rate_summary);
        speedSummary = (RelativeLayout) rootView.findViewById(R.id.speed_summary);
        paceSummary = (RelativeLayout) rootView.findViewById(R.id.pace_summary);
        strideSummary = (RelativeLayout) rootView.findViewById(R.id.stride_summary);
        strideFreSummary = (RelativeLayout) rootView.findViewById(R.id.stridefreq_summary);
        pathSummary = (RelativeLayout) rootView.findViewById(R.id.path_summary);
        trainingSummary = (RelativeLayout) rootView.findViewById(R.id.training_summary);

        trainingComplete = (TextView) rootView.findViewById(R.id.training_complete);

        swimmingView = (HealthSportSwimmingView) rootView.findViewById(R.id.swimming_view);
        // The two swim description buttons sit inside swimmingView, so they are looked up from it
        // and not from rootView.
        View swimBaseDes = swimmingView.findViewById(R.id.swim_basedes);
        View swimSegmentDes= swimmingView.findViewById(R.id.swim_segment_des);
        swimBaseDes.setOnClickListener(this);
        swimSegmentDes.setOnClickListener(this);
        FontHelper.applyFont(trainingComplete);
        // Hides sections by sport type first, then hideUnsupportedViews hides the indoor-only
        // extras within the sections that remain visible.
        setupSummaryVisibility();
        hideUnsupportedViews();
        return rootView;
    }

    /**
     * For indoor sports, hides both stride diagrams and all three target widgets; updateStrides
     * and updatePaces still feed the hidden diagrams.
     */
    private void hideUnsupportedViews() {
        if(isIndoorSport) {
            strideDiagram.setVisibility(View.GONE);
            strideFreDiagram.setVisibility(View.GONE);

            targetValue.setVisibility(View.GONE);
            targetText.setVisibility(View.GONE);
            targetUnit.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the tracker on the application context, so it does not hold the activity;
     * non-shareable types leave pathTracker null.
     */
    private void createPathTracker() {
        if(SportShareUtils.isShareable(sportType))
            pathTracker = new PathTracker(getActivity().getApplicationContext(), mapController, sportType);
    }

    /**
     * Hides per sport type the sections it has no data for. Types without a case (default) keep
     * every section visible, and the swimming view is hidden first so that only Swimming shows it.
     */
    private void setupSummaryVisibility() {
        swimmingView.setVisibility(View.GONE);
        switch (sportType){
            case Swimming:
                heartRateSummary.setVisibility(View.GONE);
                swimmingView.setVisibility(View.VISIBLE);
                speedSummary.setVisibility(View.GONE);
                paceSummary.setVisibility(View.GONE);
                strideSummary.setVisibility(View.GONE);
                strideFreSummary.setVisibility(View.GONE);
                pathSummary.setVisibility(View.GONE);
                trainingSummary.setVisibility(View.GONE);
                break;

            case OutdoorRunning:
            // Running types keep heart rate, pace, stride and path, and hide only speed and
            // training.
            case BandRunning:
                speedSummary.setVisibility(View.GONE);
                trainingSummary.setVisibility(View.GONE);

                break;

            case AutoRunning:
            case AutoWalking:
                speedSummary.setVisibility(View.GONE);
                trainingSummary.setVisibility(View.GONE);
                break;
            case IndoorRunning:
            // These types also hide the path section; updatePath can still hide it again when
            // points are missing.
            case BandAutoWalking:
                speedSummary.setVisibility(View.GONE);
                pathSummary.setVisibility(View.GONE);
                trainingSummary.setVisibility(View.GONE);
                break;
            case OutdoorWalk:
                paceSummary.setVisibility(View.GONE);
                trainingSummary.setVisibility(View.GONE);
                break;
            case AutoCycling:
            case OutdoorBike:
                paceSummary.setVisibility(View.GONE);
                strideSummary.setVisibility(View.GONE);
                strideFreSummary.setVisibility(View.GONE);
                trainingSummary.setVisibility(View.GONE);
                break;
            // Free workouts keep only heart rate and training among the sections touched here.
            case FreeWorkout:
                speedSummary.setVisibility(View.GONE);
                paceSummary.setVisibility(View.GONE);
                strideSummary.setVisibility(View.GONE);
                strideFreSummary.setVisibility(View.GONE);
                pathSummary.setVisibility(View.GONE);
                break;
            default:
        }
        // Looks up the sport type's background icon in the SportTypeConfig entries; it relies on
        // an entry existing for every type that reaches this screen.
        background.setImageResource(
            SportTypeConfig.getInstance().getEntries().get(sportType).iconRes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the tracker and dismisses any showing dialog so none is left attached once the
        // fragment is destroyed.
        if(pathTracker != null)
            pathTracker.release();
        if(infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        if(confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Builds a fresh untitled info dialog for the heart-rate, pace or path icon. It is not
     * cancelable, so only the close button, routed through onClick, dismisses it.
     */
    private void showInfoDialog(int id) {
        infoDialog = new Dialog(getActivity());
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.dialog_info);
        infoDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_round);
        infoDialog.setCancelable(false);

        Resources res = getResources();
        String title = null;
        String description = null;
        String content = null;
        int topBackground = 0;
        int ulColor = 0;
        // Each icon id picks its own highlight colour, title, description, body text and top image
        // resource.
        if(id == R.id.heart_rate_info) {
            ulColor = res.getColor(R.color.health_sport_heart_rate_info);
            title = res.getString(R.string.health_sport_data_desc_short_heartrate);
            description = res.getString(R.string.health_sport_detail_heartrate_description);
            content = res.getString(R.string.health_sport_detail_heartrate_content);
            topBackground = R.drawable.dialog_heart_bg_top;
        } else if(id == R.id.pace_info) {
            ulColor = res.getColor(R.color.health_sport_speed_info);
            title = res.getString(R.string.health_sport_data_desc_short_pace);
            description = res.getString(R.string.health_sport_detail_pace_description);
            content = res.getString(R.string.health_sport_detail_pace_content);
            topBackground = R.drawable.dialog_pace_bg_top;
        } else if(id == R.id.path_info) {
            ulColor = res.getColor(R.color.health_sport_path_info);
            title = res.getString(R.string.health_sport_data_desc_short_path);
            description = res.getString(R.string.health_sport_detail_path_description);
            content = res.getString(R.string.health_sport_detail_path_content);
            topBackground = R.drawable.dialog_path_bg_top;
        }

        // Colours every occurrence of the marker string from health_sport_detail_ul in the body
        // text with the section colour.
        final SpannableString contentSpan = new SpannableString(content);
        final String ul = res.getString(R.string.health_sport_detail_ul);
        final int length = ul.length();
        // Each search resumes just after the previous match and the loop ends when indexOf returns
        // -1. For example, with a one-character marker at indices 2 and 5, spans cover 2–3 and
        // 5–6.
        int start = content.indexOf(ul);
        while(start >= 0) {
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ulColor);
            // EXCLUSIVE_INCLUSIVE means text inserted at the end of a span would take the colour,
            // but text inserted at its start would not.
            contentSpan.setSpan(foregroundSpan, start, start + length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            start = content.indexOf(ul, start + length);
        }

        ((ImageView)infoDialog.findViewById(R.id.topBackground)).setImageResource(topBackground);
        ((TextView)infoDialog.findViewById(R.id.title)).setText(title);
        ((TextView)infoDialog.findViewById(R.id.description)).setText(description);
        ((TextView)infoDialog.findViewById(R.id.content)).setText(contentSpan);
        // The close button goes through onClick, which dismisses infoDialog.
        infoDialog.findViewById(R.id.close).setOnClickListener(this);
        infoDialog.show();
    }

    /**
     * Swimming counterpart of showInfoDialog: each id fills a format string with several
     * explanation strings, and the result is rendered with Html.fromHtml, so those resources can
     * carry HTML markup.
     */
    private void showSwimInfoDialog(int id) {
        infoDialog = new Dialog(getActivity());
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.dialog_swim_info);
        infoDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_round);

        // Not cancelable; the close button wired below is the way out.
        infoDialog.setCancelable(false);

        Resources res = getResources();
        String title = null;
        String content = null;
        if(id == R.id.swim_basedes) {
            title = res.getString(R.string.swim_base_des);
            content = getString(R.string.swim_base_content_explain, getString(R.string.swim_style), getString(R.string.swim_style_explain), getString(R.string.swim_trips),
                    getString(R.string.swim_trip_explain), getString(R.string.swim_pool_length), getString(R.string.swim_pool_length_explain),
                    getString(R.string.swim_style_length), getString(R.string.swim_style_length_explain));

        } else if(id == R.id.swim_segment_des) {
            title = res.getString(R.string.swim_segment_des);
            content = getString(R.string.swim_segment_explain, getString(R.string.swim_stroke), getString(R.string.swim_stroke_explain),
                     getString(R.string.swim_segment_swolf), getString(R.string.swim_swolf_explain));

        } else if(id == R.id.swim_type) {
            title = res.getString(R.string.swim_style_other_explain);
            content = getString(R.string.swim_style_other_show_explain, getString(R.string.swim_style_other_reason), getString(R.string.swim_style_other_reason_one),
                    getString(R.string.swim_style_other_reason_two), getString(R.string.swim_style_other_reminder));
        }

        ((TextView)infoDialog.findViewById(R.id.title)).setText(title);
        ((TextView)infoDialog.findViewById(R.id.content)).setText(Html.fromHtml(content));
        infoDialog.findViewById(R.id.close).setOnClickListener(this);
        infoDialog.show();
    }

    /**
     * Builds the confirmation dialog once and reuses it afterwards. The isShowing check below
     * prevents showing it twice when delete is tapped again.
     */
    private void showDeleteConfirm() {
        if(confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            String formatted = getString(R.string.health_sport_detail_delete_confirm);
            confirmDialog.setMessage((CharSequence) formatted);
            confirmDialog.setButtons(getResources().getString(R.string.health_sport_detail_delete_confirm_cancel),
                    getResources().getString(R.string.health_sport_detail_delete_confirm_ok));
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.setCancelable(true);
            // Submit asks the view model to delete the record and logs the click. The screen
            // closes later in updateDelete, when the delete result stream reports true.
            confirmDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    viewModel.deleteRecord();
                    confirmDialog.dismiss();
                    // Logs a "delete" click on the "fitness_detail" page with the category for
                    // this sport type.
                    CompanionTracker.getInstance()
                        .getBuilderFactory("fitness").click()
                        .page("fitness_detail")
                        .button("delete")
                        .category(CategoryUtils.getCategory(sportType)).track();
                }

                @Override
                public void onCancel() {
                    confirmDialog.dismiss();
                }
            });
        }
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the tracker, when one exists, so its map follows the
        // fragment lifecycle.
        if(pathTracker != null)
            pathTracker.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pathTracker != null)
            pathTracker.resume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.heart_rate_info) {
            showInfoDialog(R.id.heart_rate_info);
        } else if(id == R.id.pace_info) {
            showInfoDialog(R.id.pace_info);
        } else if(id == R.id.path_info) {
            showInfoDialog(R.id.path_info);
        } else if(id == R.id.swim_basedes) {
            showSwimInfoDialog(R.id.swim_basedes);
        } else if(id == R.id.swim_segment_des) {
            showSwimInfoDialog(R.id.swim_segment_des);
        } else if(id == R.id.swim_type) {
            showSwimInfoDialog(R.id.swim_type);
        } else if(id == R.id.close) {
            if(infoDialog != null && infoDialog.isShowing())
                infoDialog.dismiss();
        } else if(id == R.id.bt_share) {
            // Passes the same "sportId" and "type" keys that buildModel reads, so the share screen
            // gets this workout's id and type.
            Intent intent = new Intent(getActivity(), HealthSportSharesActivity.class);
            intent.putExtra("sportId", sportId);
            intent.putExtra("type", sportType);
            startActivity(intent);
        } else if(id == R.id.base_title_bar_back) {
            getActivity().finish();
        } else if(id == R.id.bt_delete) {
            showDeleteConfirm();
        }
    }
}
