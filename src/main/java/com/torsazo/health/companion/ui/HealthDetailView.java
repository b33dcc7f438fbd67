/*
 * Fills a one-day activity summary from ActivityDataCache and shows it in one of two layouts. When
 * the cache reports exercise data, a progress view shows steps, exercise minutes and active-hour
 * count; otherwise an older panel shows only step progress. Views are bound after inflation. Then
 * updateLayout picks the layout, sets the bottom margin and fills the numbers. setTime and a
 * change of the "units" preference both lead back to updateLayout. One onClick serves every
 * clickable child. When explanations are on, value taps open tip dialogs and the explanation area
 * opens a help dialog. Clicks on any view with another id open HealthActivity and record a
 * tracking event.
 */
package com.torsazo.health.companion.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.health.core.ui.view.DetailProgressView;
import com.torsazo.health.companion.HealthActivity;
import com.torsazo.wear.util.UnitsUtility;

import speech.sdk.ActivityDataCache;
import speech.sdk.CompanionTracker;
import speech.sdk.DaySummary;
import speech.sdk.FontHelper;
import speech.sdk.HealthMessenger;
import com.torsazo.companion.R;
import speech.sdk.HealthTipDialog;
import speech.sdk.Logger;
import speech.sdk.RegionUtils;
import speech.sdk.SleepCapabilities;
import speech.sdk.TimeUtils;

/**
 * Show step detail for one day
 */
public class HealthDetailView extends RelativeLayout implements View.OnClickListener {
    private Context context;
    private TextView timeText;
    private TextView distanceText;
    private TextView calorieText;
    private TextView deText;
    private TextView stepText;
    @Nullable
    private TextView heartRateText;

    private DetailProgressView stepProgressView;
    private ActivityDataCache stepDataStore;
    /**
     * Read from a styled attribute in the constructor, default false. When true the progress views
     * open HealthActivity on tap; otherwise they are made non-clickable.
     */
    private boolean clickProgressToDetails = false;
    private Dialog helpDialog;
    private LinearLayout explanationArea;
    /**
     * Checked again in onClick for close, value and explanation clicks, on top of the listeners
     * setExplained installs.
     */
    private boolean explained;

    private DetailProgressView oldProgressView;

    private TextView distanceTipText;

    private TextView oldStepText;
    private View weekStepLayout;

    /**
     * Set in the constructor and refreshUnits. updateOldViews reads it, while updateStepViews
     * queries the units setting itself.
     */
    private boolean imperial = false;
    /**
     * Index into the cache's per-day data, set only by setTime; 0 means the first entry of
     * getDayStarts.
     */
    private int dayIndex = 0;
    private String distanceFormat;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The units listener is registered only while attached; onDetachedFromWindow removes it.
        RegionUtils.registerOnSharedPreferenceChangeListener(getContext(), preferenceListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes an open help dialog so its window does not outlive the view.
        dismissHelpDialog();

        RegionUtils.unregisterOnSharedPreferenceChangeListener(getContext(), preferenceListener);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to any other preference key are ignored.
            if ("units".equals(key)) {
                refreshUnits();
            }
        }
    };

    public HealthDetailView(Context context) {
        this(context, null);
    }

    public HealthDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.imperial = UnitsUtility.isImperial(context);
        distanceFormat = this.context.getString(R.string.distance_formatter);

        stepDataStore = ActivityDataCache.getInstance(this.context);
        // Read with no default style; the TypedArray is recycled as soon as the single boolean is
        // taken.
        TypedArray a = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.HealthDetailView, 0, 0);
        clickProgressToDetails=a.getBoolean(R.styleable.HealthDetailView_clickProgressToDetails,false);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation finishes, so the lookups happen here rather than
        // in the constructor.
        bindViews();
    }

    private void bindViews() {
        explanationArea = (LinearLayout) findViewById(R.id.explanation_area);
        stepProgressView = (DetailProgressView) findViewById(R.id.progressView);
        distanceText = (TextView) findViewById(R.id.health_detail_distance);
        stepText = (TextView) findViewById(R.id.health_detail_step);
        calorieText = (TextView) findViewById(R.id.health_detail_calorie);
        deText = (TextView) findViewById(R.id.health_detail_de);
        timeText = (TextView) findViewById(R.id.health_detail_time);
        oldStepText = (TextView) findViewById(R.id.old_step);
        // May be null in layouts without this id, which is why it is checked before being written
        // in updateStepViews.
        heartRateText = (TextView) findViewById(R.id.health_detail_heart_rate);
        FontHelper.applyValueTypeface(new TextView[]{distanceText, stepText, calorieText, deText, timeText, oldStepText, heartRateText});

        TextView de_tip = (TextView) findViewById(R.id.de_tip);
        TextView step_tip = (TextView) findViewById(R.id.step_tip);
        TextView time_tip = (TextView) findViewById(R.id.time_tip);
        TextView cost_tip = (TextView) findViewById(R.id.cost_tip);
        TextView heartRateTip = (TextView) findViewById(R.id.heart_rate_tip);
        TextView detail_tip = (TextView) findViewById(R.id.detail_tip);
        detail_tip.setOnClickListener(this);
        distanceTipText = (TextView) findViewById(R.id.distance_tip);

        // Only the imperial label is set here; otherwise the layout's own label stays until
        // refreshUnits runs.
        if (UnitsUtility.isImperial(getContext())) {
            distanceTipText.setText(R.string.health_detail_distance_miles_tip);
        }

        FontHelper.applyLabelTypeface(new TextView[]{detail_tip, de_tip, heartRateTip, step_tip, time_tip, cost_tip, distanceTipText});

        boolean isHeartTrackingCapable = SleepCapabilities.isHeartTrackingCapable(getContext());
        View heartIcon = findViewById(R.id.health_heart_rate_icon);
        // heartRateTip is toggled only when the icon exists and is used without a check, so a
        // layout with the icon needs the tip too.
        if (heartIcon != null) {
            heartIcon.setVisibility(isHeartTrackingCapable ? VISIBLE : GONE);
            heartRateTip.setVisibility(isHeartTrackingCapable ? VISIBLE : GONE);
        }
        oldProgressView = (DetailProgressView) findViewById(R.id.old_progressView);

        if (clickProgressToDetails) {
            stepProgressView.setOnClickListener(this);
            oldProgressView.setOnClickListener(this);
        } else {
            stepProgressView.setClickable(false);
            oldProgressView.setClickable(false);
        }
        weekStepLayout = findViewById(R.id.week_step_layout);
        setVerticalScrollBarEnabled(false);
        LayoutParams layoutParams
                = (LayoutParams) weekStepLayout.getLayoutParams();


        // Same layout switch as updateLayout, which runs again at the end of this method.
        if (stepDataStore.hasExerciseData()) {
            findViewById(R.id.old_progress_panel).setVisibility(View.GONE);
            stepProgressView.setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.VISIBLE);
            findViewById(R.id.line4).setVisibility(View.VISIBLE);
            layoutParams.bottomMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.health_detail_bottom);
            weekStepLayout.setLayoutParams(layoutParams);
        } else {
            stepProgressView.setVisibility(View.GONE);
            findViewById(R.id.old_progress_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            layoutParams.bottomMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.health_detail_old_bottom);
            weekStepLayout.setLayoutParams(layoutParams);
        }

        updateLayout();
    }

    private void refreshUnits() {
        imperial = UnitsUtility.isImperial(getContext());
        if (UnitsUtility.isImperial(getContext())) {
            distanceTipText.setText(R.string.health_detail_distance_miles_tip);
        } else {
            distanceTipText.setText(R.string.health_detail_distance_tip);
        }

        updateLayout();
    }

    /**
     * Selects the day to show, counted back from the most recent day start.
     */
    public void setTime(int index) {
        // With 7 day starts, index 0 gives dayIndex 6 and index 6 gives 0. An index of 7 or more
        // gives a negative dayIndex, so the fill methods show zeros.
        dayIndex = stepDataStore.getDayStarts().size() - index - 1;
        stepDataStore.requestHourly(dayIndex);
        updateLayout();
    }

    public void setExplained(boolean explained) {
        this.explained = explained;
        // Turning explanations off removes these listeners rather than leaving them attached.
        explanationArea.setOnClickListener(explained ? this : null);
        stepText.setOnClickListener(explained ? this : null);
        deText.setOnClickListener(explained ? this : null);
        timeText.setOnClickListener(explained ? this : null);
    }

    /**
     * Builds a new dialog on each call. It is not cancelable, so it closes only through its close
     * button, which routes to onClick and then dismissHelpDialog.
     */
    private void showHelpDialog() {
        helpDialog = new Dialog(getContext());
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.dialog_help);
        helpDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_round);

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{getResources().getColor(R.color.health_sport_velocity_minimum),
                        getResources().getColor(R.color.health_sport_velocity_third)});

        helpDialog.findViewById(R.id.content).setBackground(bg);
        helpDialog.setCancelable(false);
        helpDialog.findViewById(R.id.close).setOnClickListener(this);
        helpDialog.show();
    }

    private void dismissHelpDialog() {
        // helpDialog is cleared only if it was showing.
        if (null != helpDialog && helpDialog.isShowing()) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    private void showDetailDialog(int id) {
        // The second HealthTipDialog argument selects the tip: 0 for steps, 1 for exercise time, 2
        // for the active-hour count.
        if (id == R.id.health_detail_step) {
            new HealthTipDialog(getContext(), 0).show();
        } else if (id == R.id.health_detail_de) {
            new HealthTipDialog(getContext(), 2).show();
        } else if (id == R.id.health_detail_time) {
            new HealthTipDialog(getContext(), 1).show();
        }
    }

    private void updateStepViews() {
        ActivityDataCache.ChartData data = new ActivityDataCache.ChartData();

        DaySummary summary = null;
        // Only dayIndex >= 0 loads cached data. Otherwise the empty ChartData and null summary make
        // every value zero.
        if (dayIndex >= 0) {
            data = stepDataStore.getChartData(dayIndex);
            summary = stepDataStore.getDaySummary(dayIndex);
        }

        int calories = 0;

        // The active-hour count is the number of entries, not a sum of their values.
        final int de = data.activeHours.size();

        int steps = 0;
        for (int i = 0; i < data.steps.size(); i ++) {
            steps += data.steps.get(i).value;
        }

        Logger.debug("HealthDetailView", "sum of step %d, for day %d", steps, dayIndex + 1);

        int minutes = 0;
        for (int i = 0; i < data.exerciseMinutes.size(); i++) {
            minutes += data.exerciseMinutes.get(i).value;
        }

        // The summed exerciseMinutes values pass through TimeUtils.toMinutes before both display
        // and percentage.
        minutes = TimeUtils.toMinutes(minutes);

        int stepGoal = HealthMessenger.getStorage().getUserProfile(getContext()).stepGoal;

        if (steps == 0 && minutes > 0) {
            Logger.warn("HealthDetailView", "Step 0, step list %s", data.steps);
        }

        // Each ring gets a percentage of a target: the step goal (0 when the goal is not
        // positive), 30 minutes and 9 active hours. For example, 4500 steps against a 6000 goal,
        // 45 minutes and 3 hours give 75, 150 and about 33.3. Values above 100 are passed on as
        // they are.
        float stepPercent = stepGoal > 0 ? steps * 100f / stepGoal : 0;
        float timePercent = minutes * 100f / 30;
        float dePercent = de * 100f / 9;
        // The first argument selects the ring: 1 for steps, 2 for time, 4 for active hours.
        stepProgressView.setProgress(1, stepPercent);
        stepProgressView.setProgress(2, timePercent);
        stepProgressView.setProgress(4, dePercent);

        boolean imperial = UnitsUtility.isImperial(getContext());
        float length = 0;

        if (null != summary) {
            calories = summary.calories;
            length = summary.distance;
        }

        // Converted with m2mile or m2km according to the units setting read just above; with no
        // summary, length stays 0.
        float distance = imperial ? UnitsUtility.Length.m2mile(length) : UnitsUtility.Length
                .m2km(length);

        distanceText.setText(String.format(distanceFormat, distance));

        stepText.setText(String.valueOf(steps));
        timeText.setText(String.valueOf(minutes));
        deText.setText(String.valueOf(de));
        calorieText.setText(String.valueOf(calories));
        if (null != heartRateText) {
            heartRateText.setText(String.valueOf(data.selectedHour));
        }
    }

    private void updateOldViews() {
        ActivityDataCache.ChartData data = new ActivityDataCache.ChartData();

        DaySummary summary = null;
        if (dayIndex >= 0) {
            summary = stepDataStore.getDaySummary(dayIndex);
            data =  stepDataStore.getChartData(dayIndex);
        }

        int steps;

        int calories = 0;

        if (data.steps.size() > 0) {
            steps = 0;
            for (int i = 0; i < data.steps.size(); i ++) {
                steps += data.steps.get(i).value;
            }
        } else {
            steps = 0;
        }

        float stepGoal = HealthMessenger.getStorage().getUserProfile(getContext()).stepGoal;
        float stepPercent = stepGoal > 0 ? steps * 100f / stepGoal : 0;

        oldProgressView.setProgress(1, stepPercent);

        float km = 0f;
        if (null != summary) {
            // summary.distance is divided by 1000, then passed through km2Miles for imperial
            // units. With no summary, distance and calories both stay 0.
            km = summary.distance / 1000f;
            calories = summary.calories;
        }

        float distance = imperial ? UnitsUtility.km2Miles(km) : km;

        oldStepText.setText(String.valueOf(steps));
        distanceText.setText(String.format(distanceFormat, distance));
        calorieText.setText(String.valueOf(calories));
    }

    /**
     * Needs bindViews to have run, since it reads weekStepLayout and the progress views.
     * hasExerciseData is checked on every call, so a change in the cache switches layouts at the
     * next update.
     */
    public void updateLayout() {
        LayoutParams layoutParams
                = (LayoutParams) weekStepLayout.getLayoutParams();
        if (stepDataStore.hasExerciseData()) {
            findViewById(R.id.old_progress_panel).setVisibility(View.GONE);
            stepProgressView.setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.VISIBLE);
            findViewById(R.id.line4).setVisibility(View.VISIBLE);
            layoutParams.bottomMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.health_detail_bottom);
            weekStepLayout.setLayoutParams(layoutParams);

            updateStepViews();
        } else {
            stepProgressView.setVisibility(View.GONE);
            findViewById(R.id.old_progress_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.health_detail_old_bottom);
            weekStepLayout.setLayoutParams(layoutParams);

            updateOldViews();
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Close, value and explanation clicks do nothing unless explained is true, even if a
        // listener is attached.
        if (id == R.id.close) {
            if (explained) {
                dismissHelpDialog();
            }
        } else if (id == R.id.health_detail_step ||
                id == R.id.health_detail_de ||
                id == R.id.health_detail_time) {
            if (explained) {
                showDetailDialog(id);
            }
        } else if (id == R.id.explanation_area) {
            if (explained) {
                showHelpDialog();
            }
        } else {
            // Reached from the progress views when clickProgressToDetails is set, and from the
            // detail tip, which always has this listener.
            Intent intent = new Intent(getContext(), HealthActivity.class);
            getContext().startActivity(intent);

            CompanionTracker.getInstance().getBuilderFactory("fitness")
                    .click().page("health_center").button("health_detail_entrance").track();
        }
    }

    /**
     * Reads height from the stored user profile.
     */
    public float getStepSize() {
        final float height = HealthMessenger.getStorage().getUserProfile(getContext()).height;

        // Step length estimated from the user's height by a cubic fit
        float size = 0.56f;
        // Heights above 193 or below 150 get a fixed value. In between, the cubic gives about
        // 0.555 at 150, 0.656 at 170 and 0.712 at 193, close to the fixed ends. The initial 0.56
        // is always overwritten by one of the branches.
        if (height > 193) {
            size = 0.72f;
        } else if (height < 150) {
            size = 0.56f;
        } else {
            size = (float) (Math.pow(10.0, -7.0) * 8.83569 * (height * height * height) -
                    0.00051355 * (height * height) +
                    0.101438 * height - 6.08792);
        }
        return size;
    }
}
