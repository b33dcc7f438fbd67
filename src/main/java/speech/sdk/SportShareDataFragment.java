/*
 * Builds the statistics page of a workout share image. It reads the sport id and type from its
 * arguments and hides the chart sections that do not apply to that type. It then fills each
 * remaining section as the presenter's streams deliver heart rate, summary, stride, pace, speed,
 * route, training and swimming data. All callbacks write into and read from one SportStats object
 * and the chartScale field, so charts drawn after updateSummary use its scale, and charts drawn
 * before it use 1. updateSummary builds the grid's item list, and the stride, stride-frequency and
 * swim callbacks replace entries in it and rebuild the grid adapter. captureBitmap renders the
 * whole scrolled content once and keeps that bitmap until the fragment is destroyed.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.fitness.core.ui.SportMapView;
import com.torsazo.health.companion.sport.view.HealthSportSwimmingView;
import com.torsazo.health.companion.sport.view.HeartRateView;
import com.torsazo.health.companion.sport.view.PaceView;
import com.torsazo.health.companion.sport.view.SpeedView;
import com.torsazo.health.companion.sport.view.StrideView;
import com.torsazo.health.companion.sport.view.TrainingView;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import rx.subscriptions.CompositeSubscription;

public class SportShareDataFragment extends BaseShareFragment implements DetailView<SportShareDataPresenter> {

    /**
     * Items shown in dataGrid, built by updateSummary. When strideItemsAdded is true, the last two
     * entries are stride frequency and then stride length, and other callbacks overwrite them by
     * position.
     */
    private List<SportDataItem> dataItems = new ArrayList<>();

    /**
     * Set once updateSummary has appended the two stride items at the end of dataItems.
     * updateStride and updateStrideFreq only overwrite those positions while it is true, so they
     * never replace an unrelated item.
     */
    private boolean strideItemsAdded;

    private TextView sportMessageText;

    private GridView dataGrid;

    private View routeSummary;

    private ImageView backgroundImage;

    private TextView sportTypeNameText;

    private TextView durationText;

    private View heartRateSummary;

    private HeartRateView heartRateView;

    private TextView heartRateAverageText;

    private TextView heartRateMaxText;

    private TextView heartRateMinText;

    private TextView heartRateLossWeightText;

    private TextView heartRateImproveText;

    private View speedSummary;

    private SpeedView speedView;

    private TextView speedAverageText;

    private TextView speedMaxText;

    private View paceSummary;

    private PaceView paceView;

    private TextView paceAverageText;

    private TextView paceMaxText;

    private View strideSummary;

    private StrideView strideView;

    private TextView strideAverageText;

    private View strideFreqSummary;

    private StrideView strideFreqView;

    private TextView strideFreqAverageText;

    private View trainingSummary;

    private TrainingView trainingView;

    private HealthSportSwimmingView swimmingView;

    private View bottomArea;

    private ScrollView scrollView;

    private SportMapView mapView;

    private String sportId;

    private SportType sportType;

    /**
     * Holds the user's age from the profile. It is passed as the base for heart-rate zone
     * calculation and to the heart-rate chart.
     */
    private int heartRateBase;

    private boolean bandSport;

    private boolean imperial;

    /**
     * Set by updateSummary from the summary record and reused by updatePace for its average text.
     */
    private float averagePace;

    /**
     * Copied from the summary record's heart field. A value of 0 or below is shown as "--".
     */
    private int averageHeartRate;

    private CompositeSubscription mSubscription;

    private SportDataAdapter adapter;

    /**
     * Cached capture, returned by every later captureBitmap call and recycled in onDestroy.
     */
    private Bitmap screenshot;

    /**
     * Shared accumulator: each SportStatsCalculator call writes its results into this object, and
     * the update callbacks read those fields right after.
     */
    private SportStats sportStatistics;

    /**
     * Horizontal scale passed to every chart. It stays 1 until updateSummary derives it from the
     * workout duration.
     */
    private int chartScale;

    public SportShareDataFragment() {
        super();
        this.mSubscription = new CompositeSubscription();
        this.strideItemsAdded = false;
        this.sportStatistics = new SportStats();
        this.chartScale = 1;
    }

    @Override
    public void captureBitmap(final BaseShareFragment.BitmapCallback callback) {
        // Only the first call renders, so later calls hand back the same bitmap even if the views
        // have changed since.
        if (this.screenshot == null) {
            // Height is taken from the ScrollView's child so the bitmap spans the full scrollable
            // content, not just the visible viewport.
            final int height = this.scrollView.getChildAt(0).getHeight();
            this.screenshot = Bitmap.createBitmap(this.scrollView.getWidth(), height, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(this.screenshot);
            this.scrollView.draw(c);
        }
        // The callback runs synchronously, before this method returns.
        callback.onBitmap(this.screenshot);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.health_fragment_sport_share_datas, viewGroup, false);
    }

    @Override
    @NonNull
    protected BasePresenter2 createPresenter() {
        // Reads the "sportId" and "type" arguments, which SharePagerAdapter.getFragment supplies.
        // sportType and bandSport set here are used later by onViewCreated and every update
        // callback.
        EmptyDataPainter.init(this.getContext());
        this.sportId = this.getArguments().getString("sportId");
        this.sportType = (SportType) this.getArguments().getSerializable("type");
        this.bandSport = SportShareUtils.isBandSport(this.sportType);
        this.imperial = UnitsUtility.isImperial(this.getActivity());
        // Empty strings fill the first three fields. The age from the resulting profile becomes
        // heartRateBase, and the same profile is handed to the presenter.
        final UserProfile profile = UserProfile.create("", "", "", SportDataManager.getProvider().getUserInfo(this.getContext()).profileData);
        this.heartRateBase = profile.age;
        final SportShareDataPresenter presenter = new SportShareDataPresenter(this.sportId);
        presenter.setImperial(this.imperial);
        presenter.setUserProfile(profile);
        return presenter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.screenshot != null) {
            this.screenshot.recycle();
            this.screenshot = null;
        }
    }

    @Override
    @NonNull
    protected DetailView getPresenterCallback() {
        return this;
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The binder is created only for its effect on the header views, and no reference to it is
        // kept.
        new ShareHeaderBinder(this.getContext(), view, this.sportType);
        this.scrollView = (ScrollView) findView(view, R.id.share_data_scrollview);
        view.findViewById(R.id.share_data_bg).setBackground(SportShareUtils.createBackground(this.getContext(), this.sportType));
        this.sportMessageText = (TextView) findView(view, R.id.share_sport_msg);
        this.dataGrid = (GridView) findView(view, R.id.share_datas_grid);
        this.routeSummary = findView(view, R.id.sport_route_summary);
        // setClipToOutline exists from API 21 onward, so older devices show the route card without
        // outline clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.routeSummary.setClipToOutline(true);
        }
        this.mapView = (SportMapView) findView(view, R.id.map_view);
        this.backgroundImage = (ImageView) findView(view, R.id.background);
        this.sportTypeNameText = (TextView) findView(view, R.id.sport_type_name);
        this.durationText = (TextView) findView(view, R.id.sport_duration);
        this.heartRateSummary = findView(view, R.id.heart_rate_summary);
        this.heartRateView = (HeartRateView) findView(view, R.id.heart_rate_diagram);
        this.heartRateAverageText = (TextView) findView(view, R.id.heart_rate_average);
        this.heartRateMaxText = (TextView) findView(view, R.id.heart_rate_max);
        this.heartRateMinText = (TextView) findView(view, R.id.heart_rate_min);
        this.heartRateLossWeightText = (TextView) findView(view, R.id.heart_rate_lossweight);
        this.heartRateImproveText = (TextView) findView(view, R.id.heart_rate_improve);
        this.speedSummary = findView(view, R.id.speed_summary);
        this.speedView = (SpeedView) findView(view, R.id.speed_diagram);
        this.speedAverageText = (TextView) findView(view, R.id.speed_average);
        this.speedMaxText = (TextView) findView(view, R.id.speed_max);
        this.paceSummary = findView(view, R.id.pace_summary);
        this.paceView = (PaceView) findView(view, R.id.pace_diagram);
        this.paceAverageText = (TextView) findView(view, R.id.pace_average);
        this.paceMaxText = (TextView) findView(view, R.id.pace_max);
        this.strideSummary = findView(view, R.id.stride_summary);
        this.strideView = (StrideView) findView(view, R.id.stride_diagram);
        this.strideAverageText = (TextView) findView(view, R.id.stride_average);
        this.strideFreqSummary = findView(view, R.id.stridefreq_summary);
        this.strideFreqView = (StrideView) findView(view, R.id.strideFre_diagram);
        this.strideFreqAverageText = (TextView) findView(view, R.id.strideFre_average);
        this.trainingSummary = findView(view, R.id.training_summary);
        this.trainingView = (TrainingView) findView(view, R.id.training_diagram);
        this.swimmingView = (HealthSportSwimmingView) findView(view, R.id.swimming_view);
        this.bottomArea = findView(view, R.id.share_bottom_area);
        SportShareUtils.bindSourceAndDevice(this.bottomArea, true, false, this.bandSport);
        // Hides sections by sportType before any data arrives, so callbacks can fill hidden views
        // without showing them.
        this.applySportVisibility();
        this.hideStrideViews();
    }

    @Override
    public void bindData(final SportShareDataPresenter presenter) {
        // Drops subscriptions from an earlier binding and empties the item list. Without clearing
        // dataItems, the size check in updateSummary would stop the grid from being rebuilt.
        this.mSubscription.clear();
        this.dataItems.clear();
        this.strideItemsAdded = false;
        if (presenter != null) {
            this.mSubscription.add(Observables.subscribe(presenter.getHeartRates(), this::updateHeartRate));
            this.mSubscription.add(Observables.subscribe(presenter.getSummary(), this::updateSummary));
            this.mSubscription.add(Observables.subscribe(presenter.getStrides(), this::updateStride));
            this.mSubscription.add(Observables.subscribe(presenter.getStrideFrequencies(), this::updateStrideFreq));
            this.mSubscription.add(Observables.subscribe(presenter.getTrainings(), this::updateTraining));
            this.mSubscription.add(Observables.subscribe(presenter.getPaces(), this::updatePace));
            this.mSubscription.add(Observables.subscribe(presenter.getSpeeds(), this::updateSpeed));
            this.mSubscription.add(Observables.subscribe(presenter.getRoute(), this::updateRoute));
            this.mSubscription.add(Observables.subscribe(presenter.getSwimSegments(), this::updateSwimming));
            this.mSubscription.add(Observables.subscribe(presenter.getSwimDetails(), this::updateSwimmingDetail));
        }
    }

    /**
     * Works on a copy of the incoming samples. calcHeartRateZones returns the list drawn in the
     * chart and fills sportStatistics with the max, resting rate, counts and calories shown below
     * it. When the list is empty, the chart still receives an empty list and the texts fall back
     * to their invalid strings.
     */
    private void updateHeartRate(final Observable2 observable2, final List list) {
        final boolean empty = SportShareUtils.isEmpty(list);
        List list2 = new ArrayList<>();
        if (!empty) {
            list2.addAll(list);
            list2 = SportStatsCalculator.calcHeartRateZones(list2, this.heartRateBase, this.sportStatistics);
        }
        this.heartRateView.setData(list2, this.heartRateBase, this.sportStatistics.heartRates, this.sportStatistics.timestamps, this.sportStatistics.duration, this.sportStatistics.maxHeartRate, this.chartScale);
        this.heartRateImproveText.setText(empty ? this.getString(R.string.health_sport_detail_heartrate_improve_time_invalid) : this.getString(R.string.health_sport_detail_heartrate_improve_time, this.sportStatistics.sampleCount));
        this.heartRateLossWeightText.setText(empty ? this.getString(R.string.health_sport_detail_heartrate_lossWeight_time_invalid) : this.getString(R.string.health_sport_detail_heartrate_lossWeight_time, this.sportStatistics.calories));
        // The average comes from the summary record, not from these samples, so it shows "--" if
        // updateSummary has not yet run or the value is 0 or below.
        this.heartRateAverageText.setText(this.getString(R.string.health_sport_share_data_hr_avg, (this.averageHeartRate <= 0) ? "--" : Integer.valueOf(this.averageHeartRate)));
        this.heartRateMaxText.setText(this.getString(R.string.health_sport_share_data_hr_max, empty ? "--" : Integer.valueOf(this.sportStatistics.maxHeartRate)));
        this.heartRateMinText.setText(this.getString(R.string.health_sport_share_data_hr_min, empty ? "--" : Integer.valueOf(this.sportStatistics.restingRate)));
    }

    /**
     * Sets the header texts and the averages used by other callbacks, derives chartScale, and
     * builds the grid items for this sport.
     */
    private void updateSummary(final Observable2 observable2, final SportRecordModel sportRecordModel) {
        this.averageHeartRate = sportRecordModel.heart;
        final SportTypeConfig.Entry entry = SportTypeConfig.getInstance().getEntries().get(this.sportType);
        this.sportTypeNameText.setCompoundDrawablesWithIntrinsicBounds(entry.iconRes, 0, 0, 0);
        this.sportTypeNameText.setText(entry.nameRes);
        this.durationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
        this.durationText.setText(SportShareUtils.formatDuration(this.requireContext(), sportRecordModel));
        this.averagePace = SportCalculator.getAveragePace(sportRecordModel);
        // The duration is converted from ms to minutes and rounded up before ceilDivideBy3. For
        // example, 2,550,000 ms is 42.5 minutes, so 43 is passed in.
        this.chartScale = SportShareUtils.ceilDivideBy3((int)Math.ceil(UnitsUtility.Time.ms2min(sportRecordModel.time)));
        final int index = Converter.toIndex(sportRecordModel.type);
        final int itemCount = SportCalculator.getItemCount(sportRecordModel.type);
        // Items are only collected once per binding
        if (this.dataItems.size() >= 2) {
            return;
        }
        // Copies the item row for this sport's index, skipping HeartRate items because heart rate
        // has its own section.
        for (int i = 0; i < itemCount; ++i) {
            if (SportCalculator.getDataItems(sportRecordModel)[index][i].type != SportDataType.HeartRate) {
                this.dataItems.add(SportCalculator.getDataItems(sportRecordModel)[index][i]);
            }
        }
        // Route sports append stride frequency and then stride length, which places them at size-2
        // and size-1. updateStrideFreq and updateStride depend on that order. The timestamps come
        // from SystemClock.elapsedRealtime.
        if (SportShareUtils.isRouteSport(this.sportType)) {
            final int e = SportCalculator.getStrideFrequency(sportRecordModel);
            final float d = SportCalculator.getStrideLength(sportRecordModel);
            this.dataItems.add(new StrideFrequencyItem(SystemClock.elapsedRealtime(), 0, e));
            this.dataItems.add(new StrideLengthItem(SystemClock.elapsedRealtime(), 0, d));
            this.strideFreqAverageText.setText((CharSequence)this.getString(R.string.health_sport_detail_stridefre_average, new Object[] { e }));
            this.strideAverageText.setText((CharSequence)this.getString(R.string.health_sport_detail_stride_average, new Object[] { d, StepLengthUtils.getStepLengthUnit(this.getContext(), this.imperial) }));
            this.paceAverageText.setText((CharSequence)this.getString(R.string.health_sport_detail_pace_average, new Object[] { SportFormatter.formatValue(SportDataType.Pace, this.averagePace, this.imperial), SportFormatter.getUnit(this.getResources(), this.imperial, SportDataType.Pace) }));
            this.strideItemsAdded = true;
        }
        // A new adapter is built each time the list changes; see refreshAdapter.
        this.refreshAdapter();
        // Passes only the summary record to the swimming view, with no detail list.
        this.swimmingView.setData(null, sportRecordModel);
    }

    private void updateStride(final Observable2 observable2, final List list) {
        final boolean empty = SportShareUtils.isEmpty(list);
        // calcAverageInto stores the stride-length average in sportStatistics.distance, which the
        // text and grid item below read.
        SportStatsCalculator.calcAverageInto(list, this.sportStatistics);
        final String stepLengthUnit = StepLengthUtils.getStepLengthUnit(this.getContext(), this.imperial);
        // Band sports leave this text untouched here.
        if (!this.bandSport) {
            this.strideAverageText.setText((CharSequence)(empty ? this.getString(R.string.health_sport_detail_stride_average_invalid, new Object[] { stepLengthUnit }) : this.getString(R.string.health_sport_detail_stride_average, new Object[] { this.sportStatistics.distance, stepLengthUnit })));
        }
        this.strideView.setData(list, true, this.chartScale);
        // Replaces the summary-derived stride length, the last item, with the average of the
        // actual samples. This only happens when samples exist and the stride items were appended.
        if (!empty && SportShareUtils.isRouteSport(this.sportType) && this.strideItemsAdded) {
            this.dataItems.set(this.dataItems.size() - 1, new StrideLengthItem(SystemClock.elapsedRealtime(), 0, this.sportStatistics.distance));
            this.refreshAdapter();
        }
    }

    private void updateStrideFreq(final Observable2 observable2, final List list) {
        final boolean empty = SportShareUtils.isEmpty(list);
        // calcRoundedAverage stores the stride-frequency average in sportStatistics.pace.
        SportStatsCalculator.calcRoundedAverage(list, this.sportStatistics);
        if (!this.bandSport) {
            this.strideFreqAverageText.setText((CharSequence)(empty ? this.getString(R.string.health_sport_detail_stridefre_average_invalid) : this.getString(R.string.health_sport_detail_stridefre_average, new Object[] { this.sportStatistics.pace })));
        }
        this.strideFreqView.setData(list, false, this.chartScale);
        if (!empty && SportShareUtils.isRouteSport(this.sportType) && this.strideItemsAdded) {
            // Stride frequency sits second from the end, just before stride length, as appended by
            // updateSummary.
            this.dataItems.set(this.dataItems.size() - 2, new StrideFrequencyItem(SystemClock.elapsedRealtime(), 0, this.sportStatistics.pace));
            this.refreshAdapter();
        }
    }

    private void updateTraining(final Observable2 observable2, final List list) {
        this.trainingView.setTrainings(list, this.chartScale);
    }

    private void updatePace(final Observable2 observable2, final List list) {
        final boolean empty = SportShareUtils.isEmpty(list);
        // calcSpeedStats fills maxSpeed, which the chart uses, and avgSpeed, which the max text
        // uses.
        SportStatsCalculator.calcSpeedStats(list, this.sportStatistics);
        // A band sport with no pace samples hides the chart and the max text and recentres the
        // average text. Every other case draws the chart.
        if (this.bandSport && empty) {
            this.paceView.setVisibility(View.GONE);
            this.paceMaxText.setVisibility(View.GONE);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.paceAverageText.getLayoutParams();
            // 14 is RelativeLayout.CENTER_HORIZONTAL. Adding START_OF (16) with anchor 0 removes
            // that rule, so the text no longer sits beside another view.
            layoutParams.addRule(14);
            layoutParams.addRule(16, 0);
            this.paceAverageText.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        }
        else {
            this.paceView.setPaceData(list, this.sportStatistics.maxSpeed, this.chartScale);
        }
        final String unit = SportFormatter.getUnit(this.getResources(), this.imperial, SportDataType.Pace);
        // Converts avgSpeed to whole seconds, truncating, for the minutes:seconds text. For
        // example, 5.5 gives n = 330, shown as 5 and 30.
        final int n = (int)(60.0f * this.sportStatistics.avgSpeed);
        // Band sports keep the texts as they are, including the average set by updateSummary.
        if (!this.bandSport) {
            this.paceMaxText.setText((CharSequence)(empty ? this.getString(R.string.health_sport_detail_pace_max_invalid, new Object[] { unit }) : this.getString(R.string.health_sport_detail_pace_max, new Object[] { n / 60, n % 60, unit })));
            this.paceAverageText.setText((CharSequence)(empty ? this.getString(R.string.health_sport_detail_pace_average_invalid, new Object[] { unit }) : this.getString(R.string.health_sport_detail_pace_average, new Object[] { SportFormatter.formatValue(SportDataType.Pace, this.averagePace, this.imperial), unit })));
        }
    }

    private void updateSpeed(final Observable2 observable2, final List list) {
        final boolean empty = SportShareUtils.isEmpty(list);
        // calcPeak fills cadence, altitude and speed. The chart takes cadence and altitude; the
        // max text shows altitude and the average text shows speed, each rounded to a whole
        // number.
        SportStatsCalculator.calcPeak(list, this.sportStatistics);
        this.speedView.setData(list, this.sportStatistics.cadence, this.sportStatistics.altitude, this.chartScale);
        final String unit = SportFormatter.getUnit(this.getResources(), this.imperial, SportDataType.Speed);
        this.speedMaxText.setText((CharSequence)(empty ? this.getString(R.string.health_sport_detail_speed_max_invalid, new Object[] { unit }) : this.getString(R.string.health_sport_detail_speed_max, new Object[] { Math.round(this.sportStatistics.altitude), unit })));
        this.speedAverageText.setText((CharSequence)(empty ? this.getString(R.string.health_sport_detail_speed_average_invalid, new Object[] { unit }) : this.getString(R.string.health_sport_detail_speed_average, new Object[] { Math.round(this.sportStatistics.speed), unit })));
    }

    private void updateRoute(final Observable2 observable2, final List route) {
        // A route with two points or fewer leaves the map at its layout visibility.
        if (route != null && route.size() > 2) {
            this.mapView.setVisibility(View.VISIBLE);
            this.mapView.setLocationData(route);
        }
    }

    private void updateSwimming(final Observable2 observable2, final List swimmingSegment) {
        this.swimmingView.setSwimmingSegment(swimmingSegment);
        // The same segments also set the SwimPace grid item through updateSwimPace.
        this.updateSwimPace(swimmingSegment);
    }

    private void updateSwimmingDetail(final Observable2 observable2, final List list) {
        // The detail list is shown in non-detailed mode with no summary record; updateSummary
        // passes the reverse.
        this.swimmingView.setDetailed(false);
        this.swimmingView.setData(list, null);
    }

    /**
     * Replaces every SwimPace item in place, keeping its timestamp, with a percentage computed
     * from the segments. The grid is rebuilt even when no item matched.
     */
    private void updateSwimPace(final List<SwimSegment> list) {
        final ListIterator<SportDataItem> listIterator = this.dataItems.listIterator();
        while (listIterator.hasNext()) {
            final SportDataItem item = listIterator.next();
            if (item.type == SportDataType.SwimPace) {
                listIterator.set(new SwimPaceItem(item.timestamp, 2, SportShareUtils.calcPercent(list)));
            }
        }
        this.refreshAdapter();
    }

    private void hideStrideViews() {
        // Band sports show no stride or stride-frequency charts; their summary areas stay visible
        // for the average texts.
        if (this.bandSport) {
            this.strideView.setVisibility(View.GONE);
            this.strideFreqView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a fresh adapter over the same list on every change instead of notifying the old one.
     */
    private void refreshAdapter() {
        this.adapter = new SportDataAdapter(this.getContext(), this.dataItems);
        this.dataGrid.setAdapter(this.adapter);
    }

    /**
     * The swimming view starts hidden and only Swimming shows it. Sport types with no case keep
     * every other section visible.
     */
    private void applySportVisibility() {
        this.swimmingView.setVisibility(View.GONE);
        // The MULTIPLY filter tints the sport's background image with the mask colour. The config
        // entry for sportType is assumed to exist, since backgroundRes is read from it without a
        // null check.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(this.getResources().getColor(R.color.health_sport_share_mask), PorterDuff.Mode.MULTIPLY);
        this.backgroundImage.setImageResource(SportTypeConfig.getInstance().getEntries().get(this.sportType).backgroundRes);
        this.backgroundImage.setColorFilter(colorFilter);
        switch (this.sportType) {
            case AutoRunning:
            case OutdoorRunning:
            case BandRunning: {
                this.speedSummary.setVisibility(View.GONE);
                this.trainingSummary.setVisibility(View.GONE);
                break;
            }
            case IndoorRunning: {
                this.speedSummary.setVisibility(View.GONE);
                this.trainingSummary.setVisibility(View.GONE);
                break;
            }
            case AutoWalking:
            case OutdoorWalk: {
                this.paceSummary.setVisibility(View.GONE);
                this.trainingSummary.setVisibility(View.GONE);
                break;
            }
            case AutoCycling:
            case OutdoorBike: {
                this.paceSummary.setVisibility(View.GONE);
                this.strideSummary.setVisibility(View.GONE);
                this.strideFreqSummary.setVisibility(View.GONE);
                this.trainingSummary.setVisibility(View.GONE);
                break;
            }
            case Swimming: {
                this.heartRateSummary.setVisibility(View.GONE);
                this.swimmingView.setVisibility(View.VISIBLE);
                this.speedSummary.setVisibility(View.GONE);
                this.paceSummary.setVisibility(View.GONE);
                this.strideSummary.setVisibility(View.GONE);
                this.strideFreqSummary.setVisibility(View.GONE);
                this.trainingSummary.setVisibility(View.GONE);
                break;
            }
            case BandAutoWalking: {
                // This type hides the route card and shows the text message in its place.
                this.routeSummary.setVisibility(View.GONE);
                this.sportMessageText.setVisibility(View.VISIBLE);
                this.speedSummary.setVisibility(View.GONE);
                this.trainingSummary.setVisibility(View.GONE);
                break;
            }
            case FreeWorkout: {
                this.speedSummary.setVisibility(View.GONE);
                this.paceSummary.setVisibility(View.GONE);
                this.strideSummary.setVisibility(View.GONE);
                this.strideFreqSummary.setVisibility(View.GONE);
                break;
            }
        }
    }
}
