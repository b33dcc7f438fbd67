/*
 * Shows one page of health data per day, with a scrolling date picker kept in step with a
 * ViewPager; both use the day starts from ActivityDataCache. The picker reports scroll and value
 * changes that move the pager, and pager swipes scroll the picker back. The sync button starts a
 * cloud push carrying a Messenger. PullResultCallback collects the reply and posts a result toast
 * no earlier than syncDeadline, while a timeout task posts a failure toast if no reply arrives.
 * Pull-state changes from HealthDataSync and loading changes from the cache drive toasts and a
 * cancelable loading dialog. onDestroy undoes every listener, subscription and pending task that
 * onCreate and the sync path set up.
 */
package com.torsazo.health.companion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.log.page.PageTracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Subscription;

import speech.sdk.ActivityDataCache;
import speech.sdk.BaseActivity;
import speech.sdk.CompanionTracker;
import speech.sdk.ConfirmDialog;
import speech.sdk.HealthDataSync;
import speech.sdk.HealthMessenger;
import speech.sdk.HealthPagerHolder2;
import speech.sdk.Logger;
import speech.sdk.MessengerUtils;
import speech.sdk.Observables;
import speech.sdk.OldTracker;
import speech.sdk.R;

public class HealthCenterActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        DatePicker.OnScrollListener,
        DatePicker.OnValueChangedListener,
        ActivityDataCache.LoadingListener {
    /**
     * Log tag passed to Logger calls in this activity.
     */
    private static final String TAG = "health.center";

    private ViewPager viewPager;
    private DatePicker datePicker;
    private List<String> dateLabels = new ArrayList<>();
    private ImageView todayIcon;
    private ImageView syncIcon;
    private ImageView profileIcon;
    /**
     * Shared cache that supplies the day starts and calls setLoadingIndicator while it loads.
     */
    private ActivityDataCache dateRepository;
    private List<Long> dates;
    private ConfirmDialog loadingDialog;
    private int todayMargin;
    private int datePickerSize;
    private Subscription pullSubscription;
    /**
     * Stays -1 until onCreate points it at the last date, and onPageSelected ignores negative
     * values.
     */
    private int currentIndex = -1;
    /**
     * Last value passed to setLoadingIndicator; updateLoadingDialog shows or hides the dialog from
     * it.
     */
    private boolean loading = false;
    /**
     * Last pull state seen by onPullStateChanged, used to detect a start or finish of a pull.
     */
    private boolean pulling = false;
    /**
     * Last value reported by the picker's onScroll; scrollToPage moves the pager only while it is
     * 0.
     */
    private int selectedPosition;
    private Handler uiHandler;
    /**
     * Earliest time the sync result toast may show, set in startSyncAnimation and read by
     * PullResultCallback.
     */
    private long syncDeadline;

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("health");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The translucent status flag is set before super.onCreate and setContentView, so it is in
        // place before the layout is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_center);

        dateRepository = ActivityDataCache.getInstance(this);
        loadingDialog = new ConfirmDialog(this);
        loadingDialog.setMessage(" ");
        // Back cancels the dialog and routes to onLoadCancelled, while touches outside it are
        // ignored.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(cancelListener);

        HealthCenterActivity.trackPageState(true);

        findViewById(R.id.base_titlebar_back).setOnClickListener(this);

        Resources resources = getResources();
        AssetManager assets = resources.getAssets();
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/DIN-Regular.otf");
        TextView title = ((TextView) findViewById(R.id.title));
        title.setTypeface(typeface);

        todayIcon = (ImageView) findViewById(R.id.today);
        todayIcon.setOnClickListener(this);
        String language = getResources().getConfiguration().locale.getLanguage();
        // Any language code containing "zh" keeps the layout's default today icon; every other
        // language switches to the English one.
        boolean isZh = language.contains("zh");
        if (!isZh) {
            todayIcon.setImageResource(R.drawable.ic_health_data_today_en);
        }

        todayMargin = resources.getDimensionPixelSize(R.dimen.health_detail_today_margint);
        datePickerSize = resources.getDimensionPixelSize(R.dimen.health_detail_date_picker_size);
        syncIcon = (ImageView) findViewById(R.id.sync);
        profileIcon = (ImageView) findViewById(R.id.profile);

        datePicker = (DatePicker) findViewById(R.id.date_picker);
        datePicker.setOnScrollListener(this);
        datePicker.setOnValueChangedListener(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(1);

        dates = dateRepository.getDayStarts();
        // Builds one label per day start, formatted in the default locale, so label i, picker
        // value i and date i share an index.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd E", Locale.getDefault());
        for (int i = 0; i < dates.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dates.get(i));
            dateLabels.add(sdf.format(calendar.getTime()));
        }
        datePicker.setWrapSelectorWheel(false);
        datePicker.setDisplayedValues(dateLabels.toArray(new String[0]));
        datePicker.setMinValue(0);
        // The picker starts on the last label, and with the today icon hidden, because that last
        // entry is the one the today button returns to.
        datePicker.setMaxValue(dateLabels.size() - 1);
        datePicker.setValue(dateLabels.size() - 1);
        currentIndex = dateLabels.size() - 1;
        todayIcon.setVisibility(View.GONE);

        // The adapter maps pager position p to holder index dates.size()-1-p; with 7 dates,
        // position 6 shows index 0 and position 0 shows index 6.
        viewPager.setAdapter(new DayPagerAdapter());
        viewPager.setCurrentItem(currentIndex);

        syncIcon.setOnClickListener(this);
        profileIcon.setOnClickListener(this);

        uiHandler = new Handler();
        dateRepository.addListener(this);

        // Each pull-state value from HealthDataSync reaches onPullStateChanged until the
        // subscription is ended in onDestroy.
        pullSubscription = Observables.observeValue(
                HealthDataSync.getInstance().getPullStateObservable(),
                pulling -> onPullStateChanged(pulling));

        // A cloud pull starts here only when no pull has completed and none is running, which
        // avoids queueing a second pull on each launch.
        if (!HealthDataSync.getInstance().isPullFlagSet()
                && !HealthDataSync.getInstance().isPulling()) {
            Logger.info(TAG, "Health data not pulled or pulling, start a pull.");
            DataSyncService.startCommand(this, DataSyncService.CMD_PULL_DATA_FROM_CLOUD);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the adapter lets the pager destroy its pages, and destroyItem releases each
        // holder.
        viewPager.setAdapter(null);
        dateRepository.removeListener(this);

        // The dialog is dismissed so it is not left showing for a destroyed activity.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Also removes any pending success or failure toast task.
        stopSyncAnimation();

        trackPageState(false);

        pullSubscription.unsubscribe();
    }

    /**
     * Called with true in onCreate and false in onDestroy, so each created page gets a matching
     * start and stop event.
     */
    public static void trackPageState(boolean start) {
        if (start) {
            OldTracker.getInstance().trackPageEvent("com.torsazo.companion.health.EntireHealthCenter", "page_start");
        } else {
            OldTracker.getInstance().trackPageEvent("com.torsazo.companion.health.EntireHealthCenter", "page_stop");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cloud push starts on resume only over Wi-Fi, but the wear pull request below runs on
        // every resume.
        if (isWifiConnected()) {
            DataSyncService.startCommand(this, DataSyncService.CMD_PUSH_TO_CLOUD);
        }
        HealthDataSync.requestFullPullFromWear(this);
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null active network means no connection, so the result is false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile) {
            OldTracker.getInstance().trackClick("health_go_profile");
            CompanionTracker.getInstance()
                    .getBuilderFactory("fitness")
                    .click()
                    .page("health_center")
                    .button("health_info")
                    .track();
            HealthMessenger.getStorage().openProfile(this);
        } else if (v.getId() == R.id.sync) {
            OldTracker.getInstance().trackClick("health_sync");
            // The rotation and the timeout start before the push is sent, so syncFailedTask is
            // already pending if no reply comes.
            startSyncAnimation();
            // A count of 1 means the first reply completes the callback and posts the result
            // toast.
            PullResultCallback pullResultCallback = new PullResultCallback(this, 1);
            DataSyncService.startCommandWithCallback(this, DataSyncService.CMD_PUSH_TO_CLOUD, new Messenger(pullResultCallback));
        } else if (v.getId() == R.id.base_titlebar_back) {
            finish();
        } else if (v.getId() == R.id.today) {
            // The today button moves the picker and currentIndex back to the last date, then tries
            // to move the pager there.
            datePicker.setValue(dateLabels.size() - 1);
            currentIndex = dateLabels.size() - 1;
            scrollToPage(selectedPosition, currentIndex);
            todayIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onScroll(DatePicker v, int position) {
        // The reported value is saved first, so scrollToPage sees the latest one.
        selectedPosition = position;
        scrollToPage(selectedPosition, currentIndex);
    }

    @Override
    public void onValueChanged(DatePicker v, int oldVal, int newVal) {
        currentIndex = newVal;
        // The today icon shows only while a date other than the last one is selected.
        if (newVal == dateLabels.size() - 1) {
            todayIcon.setVisibility(View.GONE);
        } else {
            todayIcon.setVisibility(View.VISIBLE);
        }
        scrollToPage(selectedPosition, currentIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void scrollToPage(int scrollState, int index) {
        // The pager jumps without animation only when the value from onScroll is 0 and the page
        // differs. If that value is not 0, the pager waits until a later onScroll or value change
        // brings it to 0.
        if (scrollState == 0
                && index != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(index, false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe that lands away from currentIndex scrolls the picker one step forward or back. A
        // negative currentIndex, before setup, is skipped.
        if (currentIndex != position && currentIndex >= 0) {
            if (position > currentIndex) {
                datePicker.smoothScroll(true);
            } else {
                datePicker.smoothScroll(false);
            }
        }
    }

    @Override
    public void setLoadingIndicator(boolean loading) {
        // When loading ends, notifyDataSetChanged makes the pager call getItemPosition for each
        // live page, and that call refreshes the holder with the new data.
        if (!loading && viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
        this.loading = loading;
        updateLoadingDialog();
    }

    private void onPullStateChanged(boolean pulling) {
        // Toasts appear only on changes of state: one when a pull starts, and one when it stops.
        // The stop toast shows success if the pull flag is now set, and a network failure
        // otherwise.
        if (!this.pulling && pulling) {
            Toast.makeText(this, R.string.health_data_pulling, Toast.LENGTH_LONG).show();
        } else if (this.pulling && !pulling) {
            if (HealthDataSync.getInstance().isPullFlagSet()) {
                Logger.info(TAG, "Health data pulling success");
                Toast.makeText(this, R.string.health_main_sync_success, Toast.LENGTH_LONG).show();
            } else {
                Logger.warn(TAG, "Health data pulling failed");
                Toast.makeText(this, R.string.health_main_sync_network_failed, Toast.LENGTH_LONG).show();
            }
        }
        this.pulling = pulling;
    }

    private final DialogInterface.OnCancelListener cancelListener = dialog -> onLoadCancelled(dialog);

    private void onLoadCancelled(DialogInterface dialog) {
        // Cancelling closes the activity only while no pull has completed; once the flag is set,
        // the dialog just closes and the activity stays.
        if (!HealthDataSync.getInstance().isPullFlagSet()) {
            Logger.warn(TAG, "Canceled when pulling, pulling in background");
            finish();
        }
    }

    private void updateLoadingDialog() {
        if (loading) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    private void startSyncAnimation() {
        // Stopping first clears any earlier animation and pending toast tasks, so two syncs never
        // leave two timeouts queued.
        stopSyncAnimation();
        if (syncIcon != null) {
            RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            // A repeat count of -1 makes the rotation run until clearAnimation is called.
            animation.setRepeatCount(-1);
            animation.setDuration(getResources().getInteger(R.integer.health_anim_duration_sync_rotate));
            syncIcon.startAnimation(animation);
        }
        // For example, if the delay resource is 1000 ms and the reply comes after 300 ms,
        // PullResultCallback posts the toast 700 ms later; a reply after 1500 ms gives a negative
        // delay, which becomes 0.
        syncDeadline = System.currentTimeMillis()
                + getResources().getInteger(R.integer.health_anim_duration_sync_delay);
        int timeoutSync = getResources().getInteger(R.integer.health_timeout_sync);
        uiHandler.postDelayed(syncFailedTask, timeoutSync);
    }

    private void stopSyncAnimation() {
        uiHandler.removeCallbacks(syncSuccessTask);
        uiHandler.removeCallbacks(syncFailedTask);
        if (syncIcon != null) {
            syncIcon.clearAnimation();
        }
    }

    /**
     * Replaced by PullResultCallback with a task holding the chosen message, so stopSyncAnimation
     * always removes the latest one.
     */
    Runnable syncSuccessTask = new ToastTask(R.string.health_main_sync_success);
    Runnable syncFailedTask = new ToastTask(R.string.health_main_sync_failed);

    /**
     * Running either task shows its message and then calls stopSyncAnimation, which removes the
     * other task, so only one result toast shows per sync.
     */
    class ToastTask implements Runnable {
        @StringRes
        private final int messageRes;

        public ToastTask(@StringRes int messageRes) {
            this.messageRes = messageRes;
        }

        @Override
        public void run() {
            Toast.makeText(HealthCenterActivity.this, messageRes, Toast.LENGTH_SHORT)
                    .show();
            stopSyncAnimation();
        }
    }

    class DayPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One page per day start, the same count as the picker labels.
            return dates.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return item instanceof HealthPagerHolder2
                    && view == ((HealthPagerHolder2) item).getView();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            HealthPagerHolder2 holder = (HealthPagerHolder2) item;
            container.removeView(holder.getView());
            holder.release();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reverses the order, so position 0 shows the holder for the last date.
            int index = dates.size() - 1 - position;
            HealthPagerHolder2 holder = new HealthPagerHolder2(container, index);

            container.addView(holder.getView());
            holder.load();

            return holder;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof HealthPagerHolder2) {
                ((HealthPagerHolder2) object).refresh();
            }
            // The superclass result keeps each page in place, so notifyDataSetChanged refreshes
            // pages without recreating them.
            return super.getItemPosition(object);
        }
    }

    /**
     * Waits for a set number of replies and keeps only the failed ones. After the last reply it
     * posts a toast on the activity's handler, timed against syncDeadline.
     */
    static class PullResultCallback extends MessengerUtils.ReplyCallback {
        /**
         * A weak reference, so a pending reply does not keep a finished activity in memory; a
         * cleared reference means nothing is posted.
         */
        private final WeakReference<HealthCenterActivity> activityRef;
        private final List<MessengerUtils.Reply> results;
        private int pendingCount = 0;

        public PullResultCallback(HealthCenterActivity activity, int initialTaskCount) {
            this.activityRef = new WeakReference<>(activity);
            this.results = new ArrayList<>(initialTaskCount);
            this.pendingCount = initialTaskCount;
        }

        @Override
        public void onResult(MessengerUtils.Reply reply) {
            if (!reply.success) {
                results.add(reply);
            }
            pendingCount--;
            // Returns until every expected reply has been counted; only the reply that brings the
            // count to 0 or below goes on to post.
            if (pendingCount > 0) {
                return;
            }

            HealthCenterActivity activity = activityRef.get();
            if (activity != null) {
                long delay = activity.syncDeadline - System.currentTimeMillis();
                if (delay < 0) {
                    delay = 0;
                }
                // The new task is stored in the field before it is posted, so stopSyncAnimation
                // and the timeout task can remove it.
                activity.syncSuccessTask = activity.new ToastTask(pickResultMessage());
                activity.uiHandler.postDelayed(activity.syncSuccessTask, delay);
            }
        }

        private int pickResultMessage() {
            // No failures collected means the success message.
            if (results.isEmpty()) {
                return R.string.health_main_sync_success;
            }
            int message = R.string.health_main_sync_failed;
            // Failures are scanned in arrival order. A reply from a sender other than
            // DataSyncService sets the sports message and the scan goes on. The first
            // DataSyncService reply picks the message from its status and stops the scan. For
            // example, failures [other sender, DataSyncService with status 4] give the sports
            // message, then the auth message. Status 1 gives the health message, 2 or 3 the
            // network message, and any other status keeps the earlier value.
            for (MessengerUtils.Reply reply : results) {
                if (DataSyncService.class.getName().equals(reply.sender)) {
                    int status = reply.result;
                    switch (status) {
                        case 1: {
                            message = R.string.health_main_sync_health_failed;
                            break;
                        }
                        case 2:
                        case 3: {
                            message = R.string.health_main_sync_network_failed;
                            break;
                        }
                        case 4: {
                            message = R.string.health_main_sync_auth_failed;
                            break;
                        }
                        default: {
                        }
                    }
                    // Stops at the first DataSyncService reply, so later failures cannot override
                    // its message.
                    break;
                } else {
                    message = R.string.health_main_sync_sports_failed;
                }
            }
            return message;
        }
    }
}
