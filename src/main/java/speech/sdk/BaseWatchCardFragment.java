/*
 * Base fragment for a watch status card. It shows today's step, exercise and activity totals with
 * goal progress, plus the watch's connection state, battery level and device name. Views are bound
 * in onViewCreated, and the fragment then registers with HealthDataManager as a loading listener,
 * so refreshCard redraws the whole card whenever loading ends. Subclasses feed it by setting
 * connectionState, batteryLevel and deviceName and then posting refreshCardRunnable or
 * refreshBatteryRunnable to the main-thread handler. The listener registration is undone in
 * onDestroyView, and page tracking follows the create, show, hide and destroy lifecycle.
 */
package speech.sdk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.android.common.ui.widget.BatteryIconView;
import com.torsazo.companion.R;
import com.torsazo.health.core.ui.view.DetailProgressView;
import com.torsazo.log.page.PageTracker;
import com.torsazo.wear.msgproxy.MessageProxyClient;

public class BaseWatchCardFragment extends Fragment implements ActivityDataCache.LoadingListener {
    private TextView primaryValue;
    private TextView stepValue;
    private TextView timeValue;

    /**
     * Bound to the main looper, so both refresh runnables run on the UI thread whichever thread
     * posts them.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the whole card; scheduleCardRefresh posts it.
     */
    protected Runnable refreshCardRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("BaseWatchCardFragment", "refresh card view");
            refreshCard();
        }
    };
    /**
     * Redraws only the battery text and icon from batteryLevel.
     */
    protected Runnable refreshBatteryRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("BaseWatchCardFragment", "refresh battery view");
            refreshBattery();
        }
    };
    private DetailProgressView stepProgress;
    private DetailProgressView exerciseProgress;
    private DetailProgressView distanceProgress;
    private Typeface typeface;
    /**
     * Battery percentage shown on the card; -1 makes refreshBattery show the default placeholder
     * text instead of a number.
     */
    protected int batteryLevel;
    private PageTracker pageTracker;

    /**
     * Connection code read by refreshCard: 1 shows the connected state, 2 the cloud-sync state and
     * 3 the disconnected state, while any other value leaves the status views as they were. It
     * starts at 3, so a fresh card reads as disconnected until a subclass sets it.
     */
    protected int connectionState = 3;
    private TextView connectStatusView;
    private ImageView connectIcon;
    private TextView batteryLevelView;
    private BatteryIconView batteryIcon;

    /**
     * Name written to the card by refreshCard as it is, even when null or empty; setDeviceName is
     * the path that skips empty names.
     */
    protected String deviceName;

    private TextView deviceNameView;
    private TextView exerciseTitle;
    private TextView distanceTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is created here and dropped in onDestroy, so the onShow and onHide calls in
        // between always have an instance.
        pageTracker = CompanionTracker.getInstance().getPageTracker("companion");
        pageTracker.onCreate(getPageName());
    }

    /**
     * The name is looked up by the runtime class, so each subclass is tracked under its own page
     * name.
     */
    protected String getPageName() {
        return PageNameRegistry2.getPageName(getClass());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.wearable_card_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug("BaseWatchCardFragment", "new card created");
        bindViews(view);
        // Registration comes after bindViews because the data cache may call setLoadingIndicator,
        // and refreshCard then uses the bound views without null checks.
        HealthDataManager.getInstance().registerListener(this);
    }

    protected void bindViews(View view) {
        // Both refresh methods use these fields without null checks, so a subclass that overrides
        // bindViews must still call this version.
        primaryValue = (TextView) view.findViewById(R.id.dd_value);
        stepValue = (TextView) view.findViewById(R.id.step_value);
        timeValue = (TextView) view.findViewById(R.id.time_value);
        deviceNameView = (TextView) view.findViewById(R.id.device_name);
        stepProgress = (DetailProgressView) view.findViewById(R.id.card_step_progress);
        distanceProgress  =(DetailProgressView) view.findViewById(R.id.card_dd_progress);
        exerciseProgress = (DetailProgressView) view.findViewById(R.id.card_exercise_progress);
        connectStatusView = (TextView) view.findViewById(R.id.connect_status);
        exerciseTitle = (TextView) view.findViewById(R.id.exersice_title);
        distanceTitle = (TextView) view.findViewById(R.id.dd_title);
        connectIcon = (ImageView) view.findViewById(R.id.connect_icon);
        batteryLevelView = (TextView) view.findViewById(R.id.battery_level);
        batteryIcon = (BatteryIconView) view.findViewById(R.id.battery_icon);
        // The font is loaded from assets on each bind and applied only to the three numeric
        // values.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/DIN-Regular.otf");
        primaryValue.setTypeface(typeface);
        stepValue.setTypeface(typeface);
        timeValue.setTypeface(typeface);
        // Posted rather than called, so the first battery draw runs on a later pass of the main
        // loop, after binding returns.
        handler.post(refreshBatteryRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("BaseWatchCardFragment", "the card onResume");
        pageTracker.onShow(getPageName());
        // Each time the card becomes visible it asks the watch for its battery level; the reply
        // arrives as a message that a subclass turns into batteryLevel.
        requestBatterySync();
    }

    @Override
    public void onPause() {
        super.onPause();
        pageTracker.onHide(getPageName());
    }

    protected void requestBatterySync() {
        // The payload is empty; the path alone identifies the request.
        MessageProxyClient.getInstance().sendMessage("/companion/sync_wear_battery", new byte[0]);
    }

    protected void refreshBattery() {
        // getString needs an attached activity, so a detached fragment skips the redraw.
        if (getActivity() == null) {
            return;
        }
        // With -1 only the text changes and the icon keeps its previous level.
        if (batteryLevel == -1) {
            batteryLevelView.setText(getString(R.string.default_battery) + getString(R.string.percent_unit));
        } else {
            batteryLevelView.setText(batteryLevel + getString(R.string.percent_unit));
            batteryIcon.setBattery(batteryLevel);
        }
    }

    protected void refreshCard() {
        if (getActivity() == null) {
            return;
        }
        // All three totals come from HealthDataManager, which reads the cache's latest day and
        // returns 0 when there is none.
        int step = HealthDataManager.getInstance().getStepCount();
        int exerciseMin = HealthDataManager.getInstance().getExerciseCount();
        int dd = HealthDataManager.getInstance().getActiveCount();
        float stepGoal = HealthMessenger.getStorage()
                .getUserProfile(getActivity()).stepGoal;
        // Exercise and activity goals are fixed here; only the step goal comes from the stored
        // user profile.
        float exerciseGoal = 30;
        float ddGoal = 9;
        // Each progress value is a percentage of its goal and stays 0 when the goal is not
        // positive, so a zero goal never yields an infinite value. Example: 5000 steps against a
        // goal of 8000 gives 62.5, 15 exercise minutes against 30 gives 50, and 3 against 9 gives
        // about 33.3. Nothing caps these values, so totals past the goal give more than 100.
        float stepProgressValue = 0.0F;
        if (stepGoal > 0.0F) {
            stepProgressValue = step * 100.0F / stepGoal;
        }
        float exerciseProgressValue = 0.0F;
        if (exerciseGoal > 0.0F) {
            exerciseProgressValue = exerciseMin * 100.0F / exerciseGoal;
        }
        float ddProgressValue = 0.0F;
        if (ddGoal > 0.0F) {
            ddProgressValue = dd * 100.0F / ddGoal;
        }
        stepProgress.setProgress(1, stepProgressValue);
        exerciseProgress.setProgress(2 , exerciseProgressValue);
        distanceProgress.setProgress(4, ddProgressValue);
        Logger.debug("BaseWatchCardFragment", "the connection state is: " + connectionState);
        switch (connectionState) {
            case 1 :
                showConnectedState();
                break;
            case 2 :
                showCloudSyncState();
                break;
            case 3 :
                showDisconnectedState();
                break;
            default :
                break;
        }
        // The activity total goes in the primary slot and exercise minutes in the time slot; when
        // there is no health data, showCaloryMileage overwrites both below.
        primaryValue.setText(String.valueOf(dd));
        stepValue.setText(String.valueOf(step));
        timeValue.setText(String.valueOf(exerciseMin));
        deviceNameView.setText(deviceName);
        // Each refresh sets a new listener that replaces the old one, so the root view holds one
        // click handler at a time.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClick();
                CompanionTracker.getInstance().getBuilderFactory("companion").click().page("vpa_device_watchcard")
                        .track();
            }

        });
        // Without health data the progress views are hidden and the two secondary titles switch to
        // calorie and mileage. With data, visibility and titles are set back explicitly, because
        // the same views persist from one refresh to the next.
        if (!HealthDataManager.getInstance().hasHealthData()) {
            showCaloryMileage();
        } else {
            stepProgress.setVisibility(View.VISIBLE);
            exerciseProgress.setVisibility(View.VISIBLE);
            distanceProgress.setVisibility(View.VISIBLE);
            exerciseTitle.setText(R.string.health_detail_time_tip);
            distanceTitle.setText(R.string.health_detail_de_tip);
        }
    }

    /**
     * The connected and cloud-sync states share the text, colour and battery visibility and differ
     * only in the icon.
     */
    private void showConnectedState() {
        connectStatusView.setText(R.string.bluetooth_connect);
        connectStatusView.setTextColor(getResources().getColor(R.color.watch_connect_status_color));
        batteryIcon.setVisibility(View.VISIBLE);
        batteryLevelView.setVisibility(View.VISIBLE);
        connectIcon.setImageResource(R.drawable.ic_watch_connet);
    }

    /**
     * The battery views are hidden here; either connected state makes them visible again.
     */
    private void showDisconnectedState() {
        connectStatusView.setText(R.string.bluetooth_disconnect);
        connectStatusView.setTextColor(getResources().getColor(R.color.watch_battery_color));
        connectIcon.setImageResource(R.drawable.ic_watch_unconnet);
        batteryIcon.setVisibility(View.GONE);
        batteryLevelView.setVisibility(View.GONE);
    }

    private void showCloudSyncState() {
        connectStatusView.setText(R.string.bluetooth_connect);
        connectStatusView.setTextColor(getResources().getColor(R.color.watch_connect_status_color));
        batteryIcon.setVisibility(View.VISIBLE);
        batteryLevelView.setVisibility(View.VISIBLE);
        connectIcon.setImageResource(R.drawable.ic_cloud_sync);
    }

    /**
     * Hook run on a tap, before the click is tracked; the base version does nothing.
     */
    protected void onCardClick() {
    }

    private void showCaloryMileage() {
        stepProgress.setVisibility(View.GONE);
        exerciseProgress.setVisibility(View.GONE);
        distanceProgress.setVisibility(View.GONE);
        exerciseTitle.setText(R.string.device_item_calory);
        distanceTitle.setText(R.string.device_item_mileage);
        // Distance is divided by 1000 before formatting, e.g. 2500 becomes 2.5 in the distance
        // format string, while calories are shown as a plain integer.
        String distanceFormat = getString(R.string.distance_formatter);
        float dd = HealthDataManager.getInstance().getDistance() / 1000.0f;
        primaryValue.setText(String.format(distanceFormat, dd));
        timeValue.setText(String.valueOf(HealthDataManager.getInstance().getCalorie()));
    }

    protected void refreshDeviceName() {
        // An empty name is skipped, so an unknown name never blanks the view.
        if (!TextUtils.isEmpty(deviceName)) {
            deviceNameView.setText(deviceName);
        }
    }

    /**
     * Stores and shows a non-empty name at once, without a full card refresh; null or empty input
     * changes nothing.
     */
    protected void setDeviceName(String deviceName) {
        if (!TextUtils.isEmpty(deviceName)) {
            this.deviceName = deviceName;
            refreshDeviceName();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so the cache stops calling back into a
        // fragment whose views are gone.
        HealthDataManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pageTracker.onDestroy(getPageName());
        // Dropped after the final report, so the destroyed fragment holds no tracker.
        pageTracker = null;
    }

    protected void scheduleCardRefresh() {
        // Can be called from any thread because the redraw itself runs on the main handler.
        handler.post(refreshCardRunnable);
    }

    @Override
    public void setLoadingIndicator(boolean loading) {
        // Loading-listener callback: the card redraws only when loading ends, and true is ignored.
        // refreshCard is called directly here, so it runs on the caller's thread.
        if (!loading) {
            refreshCard();
        }
    }
}
