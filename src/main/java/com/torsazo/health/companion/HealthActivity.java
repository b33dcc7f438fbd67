/*
 * Shows daily, weekly or monthly health figures: a horizontal DatePicker and a ViewPager stay in
 * step through the shared selectedIndex. selectPeriod builds the labels for the chosen period from
 * ActivityDataCache, configures the matching picker and installs a new pager adapter on the last
 * label, which the today button treats as the current one. A settled picker moves the pager, and a
 * swiped page moves the picker one step. Adapters take page views from pools of six pre-inflated
 * holders, and a holder loads real data only for the selected position.
 */
package com.torsazo.health.companion;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.health.companion.ui.HealthCountProgressView;
import com.torsazo.health.companion.ui.HealthTimeProgressView;
import com.torsazo.health.companion.ui.PageTabStrip;
import com.torsazo.log.page.PageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import speech.sdk.ActivityDataCache;
import speech.sdk.CompanionTracker;
import speech.sdk.ConfirmDialog;
import speech.sdk.FontHelper;
import speech.sdk.HealthDataSync;
import speech.sdk.HealthMessenger;
import com.torsazo.companion.R;
import speech.sdk.HealthTipDialog;
import speech.sdk.PageNameRegistry2;
import speech.sdk.SleepCapabilities;
import speech.sdk.SleepSummary;
import speech.sdk.TimeUtils;
import speech.sdk.TypefaceLoader;

/**
 * Acts as its own listener for the pager, all three pickers and the data cache's loading
 * callbacks.
 */
public class HealthActivity extends Activity implements ViewPager.OnPageChangeListener,
        DatePicker.OnScrollListener, DatePicker.OnValueChangedListener, ActivityDataCache.LoadingListener {

    /**
     * Last scroll state reported by a picker; refreshPage moves the pager only while this is 0.
     */
    private int pickerValue = 0;

    /**
     * Active period: 1 day, 2 week, 3 month. It is -1 until the first selectPeriod, so that first
     * call is never skipped as a repeat.
     */
    private int periodType = -1;

    private TextView weekView;

    private TextView monthView;

    private TextView dayView;

    private PageTabStrip tabStrip;

    /**
     * One label per day position; its size sets the day picker's range and the day adapter's page
     * count.
     */
    private List<String> dayLabels;

    /**
     * One "MM/dd-MM/dd" label per week position, sized like the week picker and the week pages.
     */
    private List<String> weekLabels;

    /**
     * One label per month position, sized like the month picker and the month pages.
     */
    private List<String> monthLabels;

    private ViewPager viewPager;

    /**
     * Position shared by picker and pager; -1 until selectPeriod sets it to the last label index.
     */
    private int selectedIndex = -1;

    /**
     * Pool of six day-page holders inflated in onCreate; a holder is free while its view has no
     * parent.
     */
    private List<DayItemHolder> dayPages = new ArrayList<DayItemHolder>();

    /**
     * Pool of six week/month-page holders, reused through findEmptyPeriodPage like the day pool.
     */
    private List<PeriodItemHolder> periodPages = new ArrayList<PeriodItemHolder>();

    /**
     * Maps a pager position to the day holder last instantiated for it, so onPageSelected can
     * rebind that page. destroyItem leaves entries in place; re-instantiating a position
     * overwrites its entry.
     */
    private Map<Integer, DayItemHolder> dayHolders = new HashMap<Integer, DayItemHolder>();

    /**
     * Same position-to-holder map for week and month pages.
     */
    private Map<Integer, PeriodItemHolder> periodHolders = new HashMap<Integer, PeriodItemHolder>();

    /**
     * Shown and hidden by setLoadingIndicator while the cache loads; dismissed in onDestroy if
     * still showing.
     */
    private ConfirmDialog loadingDialog;

    private ActivityDataCache dataManager;

    /**
     * Read once in onCreate; divisor for the step percentage and top of the step chart's axis.
     */
    private int stepGoal;

    /**
     * Read once in onCreate and passed to the day page's count chart.
     */
    private int countGoal;

    private DatePicker dayPicker;

    private DatePicker weekPicker;

    private DatePicker monthPicker;

    /**
     * Whichever of the three pickers the active period shows; jumpToToday and onPageSelected drive
     * it.
     */
    private DatePicker currentPicker;

    private ImageView todayButton;

    /**
     * Page-view tracker for the active period; switchTracker replaces it and onDestroy closes it.
     */
    private PageTracker pageTracker;

    @Override
    public void onScroll(DatePicker picker, int state) {
        pickerValue = state;
        refreshPage(pickerValue, selectedIndex);
    }

    @Override
    public void onValueChanged(DatePicker picker, int oldVal, int newVal) {
        selectedIndex = newVal;
        refreshPage(pickerValue, selectedIndex);
        updateTodayButton(newVal);
    }

    /**
     * Jumps the pager without animation only while the picker is idle (state 0) and the pager
     * shows another page. Example: picker settles on 5 while page 6 shows, so page 5 is set.
     * Skipping the call when the pages match avoids a redundant page selection.
     */
    private void refreshPage(int state, int n) {
        if (state == 0 && n != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(n, false);
        }
    }

    /**
     * Hides the today button on the last label of the active period and shows it elsewhere.
     * Example: with 30 day labels, n = 29 hides it and n = 28 shows it. With no period selected it
     * stays hidden.
     */
    private void updateTodayButton(int n) {
        boolean visible = true;
        switch (periodType) {
            case 1:
                if (n == dayLabels.size() - 1) {
                    visible = false;
                }
                break;
            case 2:
                if (n == weekLabels.size() - 1) {
                    visible = false;
                }
                break;
            case 3:
                if (n == monthLabels.size() - 1) {
                    visible = false;
                }
                break;
            default:
                visible = false;
                break;
        }
        todayButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status flag is set before super.onCreate and setContentView, only on
        // KitKat and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        todayButton = (ImageView) findViewById(R.id.today);
        todayButton.setOnClickListener(clickListener);
        // Any locale whose language code does not contain "zh" gets the English today image;
        // others keep the layout's image.
        if (!getResources().getConfiguration().locale.getLanguage().contains("zh")) {
            todayButton.setImageResource(R.drawable.ic_health_data_today_en);
        }
        dataManager = ActivityDataCache.getInstance(this);
        // The dialog gets a single-space message; it only marks cache loading.
        loadingDialog = new ConfirmDialog(this);
        loadingDialog.setMessage(" ");
        // The summary's deepSleep and lightSleep fields serve here as the step goal and the count
        // goal.
        SleepSummary goals = HealthMessenger.getStorage().getSummary(this);
        stepGoal = goals.deepSleep;
        countGoal = goals.lightSleep;
        findViewById(R.id.base_titlebar_back).setOnClickListener(clickListener);
        weekView = (TextView) findViewById(R.id.week);
        monthView = (TextView) findViewById(R.id.month);
        dayView = (TextView) findViewById(R.id.day);
        tabStrip = (PageTabStrip) findViewById(R.id.tab_panel);
        dayPicker = (DatePicker) findViewById(R.id.date_picker_day);
        weekPicker = (DatePicker) findViewById(R.id.date_picker_week);
        monthPicker = (DatePicker) findViewById(R.id.date_picker_month);

        tabStrip.setSelectedIndicatorColor(Color.WHITE);
        // Converts 2 dp to pixels for the tab indicator. Example: at density 3.0 it is 6 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        tabStrip.setSelectedIndicatorHeight(height);
        tabStrip.setDividerColor(getResources().getColor(android.R.color.transparent));
        weekView.setOnClickListener(clickListener);
        monthView.setOnClickListener(clickListener);
        dayView.setOnClickListener(clickListener);
        dayPicker.setOnScrollListener(this);
        dayPicker.setOnValueChangedListener(this);
        weekPicker.setOnScrollListener(this);
        weekPicker.setOnValueChangedListener(this);
        monthPicker.setOnScrollListener(this);
        monthPicker.setOnValueChangedListener(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        // An offscreen limit of 1 keeps the selected page and at most one neighbour per side
        // attached, so usually three pooled holders are in use.
        viewPager.setOffscreenPageLimit(1);
        // Day pages use the day layout with percentages and progress bars; the period pool below
        // uses the multi-day layout.
        dayPages.add(new DayItemHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        dayPages.add(new DayItemHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        dayPages.add(new DayItemHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        dayPages.add(new DayItemHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        dayPages.add(new DayItemHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        dayPages.add(new DayItemHolder(View.inflate(this, R.layout.health_day_list_pager, null)));

        periodPages.add(new PeriodItemHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        periodPages.add(new PeriodItemHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        periodPages.add(new PeriodItemHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        periodPages.add(new PeriodItemHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        periodPages.add(new PeriodItemHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        periodPages.add(new PeriodItemHolder(View.inflate(this, R.layout.health_days_list_pager, null)));

        // Registered before selectPeriod so loading callbacks reach this activity; removed in
        // onDestroy.
        dataManager.addListener(this);
        // Starts in day view. Because periodType is still -1, selectPeriod does not return early.
        selectPeriod(1);
    }

    /**
     * Moves to the last label of the active period, the position the today button stands for. With
     * no period set the target is 0.
     */
    private void jumpToToday() {
        int position = 0;
        switch (periodType) {
            case 1:
                position = dayLabels.size() - 1;
                break;
            case 2:
                position = weekLabels.size() - 1;
                break;
            case 3:
                position = monthLabels.size() - 1;
                break;
            default:
                break;
        }
        // Picker, selectedIndex and pager are updated in that order. If the picker is mid-scroll
        // (pickerValue not 0), refreshPage leaves the pager until the next idle onScroll.
        currentPicker.setValue(position);
        selectedIndex = position;
        refreshPage(pickerValue, selectedIndex);
        // The button is hidden directly, since the view now sits on the last label.
        todayButton.setVisibility(View.GONE);
    }

    /**
     * Shared by the period tabs, back button, today button and the title views inside every pooled
     * page. Tab clicks move the strip indicator to period - 1 before switching periods.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.month) {
                tabStrip.setScrollPosition(2, 0);
                selectPeriod(3);
            } else if (id == R.id.week) {
                tabStrip.setScrollPosition(1, 0);
                selectPeriod(2);
            } else if (id == R.id.day) {
                tabStrip.setScrollPosition(0, 0);
                selectPeriod(1);
            } else if (id == R.id.base_titlebar_back) {
                finish();
            } else if (id == R.id.step_title) {
                // Title clicks open a tip dialog; the index 0 to 3 follows the step, time, count
                // and heart-rate order.
                new HealthTipDialog(HealthActivity.this, 0).show();
            } else if (id == R.id.time_title) {
                new HealthTipDialog(HealthActivity.this, 1).show();
            } else if (id == R.id.count_title) {
                new HealthTipDialog(HealthActivity.this, 2).show();
            } else if (id == R.id.heart_rate_title) {
                new HealthTipDialog(HealthActivity.this, 3).show();
            } else if (id == R.id.today) {
                jumpToToday();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for a full data pull from the wearable on every resume, not only on first start.
        HealthDataSync.requestFullPullFromWear(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the cache and dismisses a dialog still showing, so the window is not
        // leaked after destruction.
        dataManager.removeListener(this);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Closes the tracker the same way switchTracker does, then clears it so it is not closed
        // twice.
        if (pageTracker != null) {
            pageTracker.onHide(getPageName());
            pageTracker.onDestroy(getPageName());
            pageTracker = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resets all three tab labels to grey, then highlights the one matching period 1, 2 or 3. Any
     * other value leaves all three grey.
     */
    private void updateTabColors(int selectedPosition) {
        int step_grey = getResources().getColor(R.color.step_grey);
        int dark_primary_text = getResources().getColor(R.color.dark_primary_text);

        dayView.setTextColor(step_grey);
        monthView.setTextColor(step_grey);
        weekView.setTextColor(step_grey);
        switch (selectedPosition) {
            case 1:
                dayView.setTextColor(dark_primary_text);
                break;
            case 2:
                weekView.setTextColor(dark_primary_text);
                break;
            case 3:
                monthView.setTextColor(dark_primary_text);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the previous period's tracker first, then opens a "fitness" tracker whose suffix
     * names the new period.
     */
    private void switchTracker() {
        if (pageTracker != null) {
            pageTracker.onHide(getPageName());
            pageTracker.onDestroy(getPageName());
            pageTracker = null;
        }
        String pageNameSuffix = null;
        switch (periodType) {
            case 1:
                pageNameSuffix = "health_detail_daily";
                break;
            case 2:
                pageNameSuffix = "health_detail_weekly";
                break;
            case 3:
                pageNameSuffix = "health_detail_monthly";
                break;
            default:
                break;
        }
        // With periodType -1 the suffix stays null and no tracker is created.
        if (periodType != -1) {
            pageTracker = CompanionTracker.getInstance().getPageTracker("fitness");
            pageTracker.onCreate(getPageName(), pageNameSuffix);
            pageTracker.onShow(getPageName());
        }
    }

    private String getPageName() {
        return PageNameRegistry2.getPageName(getClass());
    }

    /**
     * Returns at once when the period is unchanged, so tapping the active tab does not rebuild
     * labels, picker or adapter.
     */
    private void selectPeriod(int period) {
        if (periodType == period) {
            return;
        }
        periodType = period;
        // The tracker and tab colours switch first; the picker and pager setup below then depends
        // on the new periodType.
        switchTracker();
        updateTabColors(period);
        tabStrip.setScrollPosition(period - 1, 0);
        switch (period) {
            case 1:
                // Labels load before the picker is configured, because its max value, displayed
                // values and start value come from the list. Example: 3 week labels give range
                // 0..2, value 2 and pager page 2.
                loadDayLabels();
                currentPicker = dayPicker;
                dayPicker.setVisibility(View.VISIBLE);
                weekPicker.setVisibility(View.GONE);
                monthPicker.setVisibility(View.GONE);
                // Wrapping is off so the first and last labels are real ends and the picker stays
                // aligned with pager positions.
                dayPicker.setWrapSelectorWheel(false);
                dayPicker.setIndecseNumber(7);
                dayPicker.setMinValue(0);
                dayPicker.setMaxValue(dayLabels.size() - 1);
                dayPicker.setDisplayedValues(dayLabels.toArray(new String[0]));
                dayPicker.setValue(dayLabels.size() - 1);
                selectedIndex = dayLabels.size() - 1;
                // A new adapter is set before setCurrentItem so the page count matches the new
                // label list. Its instantiateItem reads selectedIndex, which is set just above.
                viewPager.setAdapter(new DayPagerAdapter());
                viewPager.setCurrentItem(selectedIndex);
                break;
            case 2:
                loadWeekLabels();
                currentPicker = weekPicker;
                dayPicker.setVisibility(View.GONE);
                weekPicker.setVisibility(View.VISIBLE);
                monthPicker.setVisibility(View.GONE);
                weekPicker.setWrapSelectorWheel(false);
                weekPicker.setIndecseNumber(3);
                weekPicker.setMinValue(0);
                weekPicker.setMaxValue(weekLabels.size() - 1);
                weekPicker.setDisplayedValues(weekLabels.toArray(new String[0]));
                weekPicker.setValue(weekLabels.size() - 1);
                selectedIndex = weekLabels.size() - 1;
                // Week and month share PeriodPagerAdapter, which picks its count and data from
                // periodType.
                viewPager.setAdapter(new PeriodPagerAdapter());
                viewPager.setCurrentItem(selectedIndex);
                break;
            case 3:
                loadMonthLabels();
                currentPicker = monthPicker;
                dayPicker.setVisibility(View.GONE);
                weekPicker.setVisibility(View.GONE);
                monthPicker.setVisibility(View.VISIBLE);
                monthPicker.setWrapSelectorWheel(false);
                monthPicker.setIndecseNumber(7);
                monthPicker.setMinValue(0);
                monthPicker.setMaxValue(monthLabels.size() - 1);
                monthPicker.setDisplayedValues(monthLabels.toArray(new String[0]));
                monthPicker.setValue(monthLabels.size() - 1);
                selectedIndex = monthLabels.size() - 1;
                viewPager.setAdapter(new PeriodPagerAdapter());
                viewPager.setCurrentItem(selectedIndex);
                break;
            default:
                break;
        }
        // Each period opens on its last label, so the today button starts hidden.
        todayButton.setVisibility(View.GONE);
    }

    /**
     * Makes one label per day start: the day-of-month number, or the default locale's abbreviated
     * month name where the month differs from the previous entry. Example: the 30th, 31st, 1st and
     * 2nd across a month boundary give "30", "31", the new month's name, "2".
     */
    private void loadDayLabels() {
        if (dayLabels != null) {
            dayLabels.clear();
        }
        dayLabels = new ArrayList<String>();
        List<Long> dayStarts = dataManager.getDayStarts();
        int lastMonth;
        Calendar calendar = Calendar.getInstance();
        // lastMonth comes from the first entry, so that entry always gets a number. This requires
        // getDayStarts to be non-empty, or get(0) throws.
        calendar.setTimeInMillis(dayStarts.get(0));
        lastMonth = calendar.get(Calendar.MONTH);
        SimpleDateFormat df = new SimpleDateFormat("MMM", Locale.getDefault());
        for (int i = 0; i < dayStarts.size(); ++i) {
            calendar.setTimeInMillis(dayStarts.get(i));
            if (lastMonth != calendar.get(Calendar.MONTH)) {
                lastMonth = calendar.get(Calendar.MONTH);
                dayLabels.add(df.format(calendar.getTime()));
            } else {
                dayLabels.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            }
        }
    }

    /**
     * Makes one label per month end: the abbreviated month name, or the year number where the year
     * differs from the previous entry. Example: two months of year Y then one of Y+1 give two
     * month names, then "Y+1".
     */
    private void loadMonthLabels() {
        if (monthLabels != null) {
            monthLabels.clear();
        }
        monthLabels = new ArrayList<String>();
        List<Long> monthEnds = dataManager.getMonthEnds();
        int lastYear;
        Calendar calendar = Calendar.getInstance();
        // Seeding lastYear from the first entry gives it a month name. An empty getMonthEnds list
        // throws here.
        calendar.setTimeInMillis(monthEnds.get(0));
        lastYear = calendar.get(Calendar.YEAR);
        SimpleDateFormat df = new SimpleDateFormat("MMM", Locale.getDefault());
        for (int i = 0; i < monthEnds.size(); ++i) {
            calendar.setTimeInMillis(monthEnds.get(i));

            if (lastYear != calendar.get(Calendar.YEAR)) {
                lastYear = calendar.get(Calendar.YEAR);
                monthLabels.add(String.valueOf(lastYear));
            } else {
                monthLabels.add(df.format(calendar.getTime()));
            }
        }
    }

    /**
     * Makes one "MM/dd-MM/dd" label per week from its start and end times. Example: a week from
     * month 3 day 3 to month 3 day 9 gives "03/03-03/09".
     */
    private void loadWeekLabels() {
        List<ActivityDataCache.TimeRange> weeks = dataManager.getWeeks();
        if (weekLabels != null) {
            weekLabels.clear();
        } else {
            weekLabels = new ArrayList<>();
        }
        // One builder is reused; setLength(0) after each add keeps labels from running into each
        // other.
        StringBuilder labelBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        for (int i = 0; i < weeks.size(); i++) {
            ActivityDataCache.TimeRange timeRange = weeks.get(i);
            calendar.setTimeInMillis(timeRange.startTime);
            labelBuilder.append(sdf.format(calendar.getTime()));
            labelBuilder.append("-");
            calendar.setTimeInMillis(timeRange.endTime);
            labelBuilder.append(sdf.format(calendar.getTime()));
            weekLabels.add(labelBuilder.toString());
            labelBuilder.setLength(0);
        }
    }

    /**
     * After a swipe, the picker moves one step toward the new page, so picker and pager show the
     * same position. Example: selectedIndex 5 and a swipe to page 4 call changeValueByOne(false).
     */
    @Override
    public void onPageSelected(int position) {
        // The selectedIndex >= 0 check skips the nudge while no position has been set.
        if (selectedIndex != position && selectedIndex >= 0) {
            if (position > selectedIndex) {
                currentPicker.changeValueByOne(true);
            } else {
                currentPicker.changeValueByOne(false);
            }
        }
        // Rebinds the holder recorded for the newly selected position so it shows real data
        // instead of the blank data given to unselected pages.
        if (periodType == 1) {
            if (dayHolders.get(position) != null) {
                dayHolders.get(position).onSelected(position);
            }
        } else {
            if (periodHolders.get(position) != null) {
                periodHolders.get(position).onSelected(position);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void setLoadingIndicator(boolean loading) {
        if (loading) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // After loading, re-applies selectedIndex to the pager so it shows the position the
            // picker holds.
            viewPager.setCurrentItem(selectedIndex);
        }
    }

    /**
     * Serves day pages from the pool; the page count follows dayLabels.
     */
    class DayPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return dayLabels.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view clears its parent, which returns the holder to the pool for
            // findEmptyDayPage.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Takes the first detached holder. Only the selected position is bound with its index;
            // other positions get -1 and show blank data until onPageSelected binds them.
            DayItemHolder item = findEmptyDayPage();
            dayHolders.put(position, item);
            if (selectedIndex == position) {
                item.bind(selectedIndex);
            } else {
                item.bind(-1);
            }
            View view = item.getView();
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The holder's root view serves as the page key, so a view matches only the object it
            // was returned as.
            return view == object;
        }

    }

    /**
     * Serves week or month pages from the shared period pool; the data source follows periodType.
     */
    class PeriodPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Counts week labels for period 2, month labels for period 3, and 0 otherwise.
            if (periodType == 2) {
                return weekLabels.size();
            } else if (periodType == 3) {
                return monthLabels.size();
            }
            return 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the view frees the holder for findEmptyPeriodPage.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Binds real data only for the selected position; others get -1 and stay blank until
            // selected.
            PeriodItemHolder item = findEmptyPeriodPage();
            periodHolders.put(position, item);
            if (selectedIndex == position) {
                item.bind(selectedIndex);
            } else {
                item.bind(-1);
            }
            View view = item.getView();
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Holds the views of one day page: totals, percentages, progress bars and detail charts for
     * steps, exercise time, active-hour count and heart rate.
     */
    class DayItemHolder {

        View root;

        private TextView stepValue;

        private TextView stepPercent;

        private ProgressBar stepProgress;

        private TextView countValue;

        private TextView countPercent;

        private ProgressBar countProgress;

        private TextView timeValue;

        private TextView timePercent;

        private ProgressBar timeProgress;

        HealthCountProgressView countDetailProgress;

        HealthTimeProgressView stepDetailProgress;

        HealthTimeProgressView timeDetailProgress;

        private TextView heartRateValue;

        HealthTimeProgressView heartRateDetailProgress;

        View stepRow;

        View timeRow;

        View countRow;

        public DayItemHolder(View root) {
            this.root = root;
            stepValue = (TextView) root.findViewById(R.id.step_number);
            stepPercent = (TextView) root.findViewById(R.id.step_percent);
            stepProgress = (ProgressBar) root.findViewById(R.id.step_progress);
            stepDetailProgress = (HealthTimeProgressView) root.findViewById(R.id.step_detail_progress);

            timeValue = (TextView) root.findViewById(R.id.time_number);
            timePercent = (TextView) root.findViewById(R.id.time_percent);
            timeProgress = (ProgressBar) root.findViewById(R.id.time_progress);
            timeDetailProgress = (HealthTimeProgressView) root.findViewById(R.id.time_detail_progress);

            countValue = (TextView) root.findViewById(R.id.count_number);
            countPercent = (TextView) root.findViewById(R.id.count_percent);
            countProgress = (ProgressBar) root.findViewById(R.id.count_progress);
            countDetailProgress = (HealthCountProgressView) root.findViewById(
                    R.id.count_detail_progress);

            heartRateValue = (TextView) root.findViewById(R.id.heart_rate_number);
            heartRateDetailProgress = (HealthTimeProgressView) root
                    .findViewById(R.id.heart_rate_detail_progress);

            // Applies one typeface to all numeric and percent text views of the page.
            FontHelper.applyTypeface(new TextView[]{
                    stepValue, stepPercent, timeValue, timePercent, countValue, countPercent,
                    heartRateValue
            });
            // The heart-rate row shows only when the device can track heart rate; this is checked
            // once per holder.
            if (SleepCapabilities.isHeartTrackingCapable(HealthActivity.this)) {
                root.findViewById(R.id.heart_rate_row).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.heart_rate_row).setVisibility(View.GONE);
            }
            // Title views reuse the activity's click listener, which opens the matching tip
            // dialog.
            root.findViewById(R.id.step_title).setOnClickListener(clickListener);
            root.findViewById(R.id.time_title).setOnClickListener(clickListener);
            root.findViewById(R.id.count_title).setOnClickListener(clickListener);
            root.findViewById(R.id.heart_rate_title).setOnClickListener(clickListener);
            stepRow = root.findViewById(R.id.step_row);
            timeRow = root.findViewById(R.id.time_row);
            countRow = root.findViewById(R.id.count_row);
            // Exercise data is checked once, when the holder is built. With it, time and count
            // rows show and the step chart uses the regular height; without it, they are hidden
            // and the step chart uses the older height and margins.
            final boolean hasExerciseData = dataManager.hasExerciseData();
            if (hasExerciseData) {
                timeRow.setVisibility(View.VISIBLE);
                countRow.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stepDetailProgress.getLayoutParams();
                params.height = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_progress_detail_height);
                stepDetailProgress.setLayoutParams(params);
            } else {
                timeRow.setVisibility(View.GONE);
                countRow.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stepDetailProgress.getLayoutParams();
                params.height = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_progress_detail_old_height);
                stepDetailProgress.setLayoutParams(params);
                params.topMargin = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_progress_old_top_margin);
                params.bottomMargin = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_progress_old_bottom_margin);
            }
        }

        public View getView() {
            return root;
        }

        /**
         * Selection just rebinds with the position, which loads its chart data from the cache.
         */
        public void onSelected(int position) {
            bind(position);
        }

        /**
         * Fills the page for one day position; a negative index uses a fresh empty ChartData, so
         * every figure and chart is blank or zero.
         */
        public void bind(int index) {
            String stepUnit = getResources().getString(R.string.health_step_unit);
            String timeUnit = getResources().getString(R.string.health_time_unit);
            String countUnit = getResources().getString(R.string.health_count_unit);
            ActivityDataCache.ChartData chartData = new ActivityDataCache.ChartData();
            if (index >= 0) {
                chartData = dataManager.getChartData(index);
            }
            // The count is the number of active-hour entries, not a sum of their values.
            int countValue = chartData.activeHours.size();
            int stepValue = 0;
            for (int i = 0; i < chartData.steps.size(); ++i) {
                stepValue += chartData.steps.get(i).value;
            }
            int timeValue = 0;
            // Raw exercise values are summed first. Each item is then converted in place with
            // TimeUtils.toMinutes, so the time chart below gets minutes.
            for (int i = 0; i < chartData.exerciseMinutes.size(); ++i) {
                timeValue += chartData.exerciseMinutes.get(i).value;
                chartData.exerciseMinutes.get(i).value = TimeUtils.toMinutes(
                        chartData.exerciseMinutes.get(i).value);
            }
            // The raw total is converted once more for the "time/30" text and the percentage.
            int time = TimeUtils.toMinutes(timeValue);
            this.stepValue.setText("" + stepValue + "/" + stepGoal + " " + stepUnit);
            this.timeValue.setText("" + time + "/30 " + timeUnit);
            this.countValue.setText("" + countValue + "/9 " + countUnit);

            int step;
            // Below the goal the percentage is integer division, otherwise capped at 100. Example:
            // goal 8000 and 6000 steps give 75; 9000 steps give 100. A goal of 0 always gives 100.
            if (stepValue < stepGoal) {
                step = stepValue * 100 / stepGoal;
            } else {
                step = 100;
            }
            String percent = getResources().getString(R.string.percent_unit);
            String stepPercentage = String.valueOf(step);
            AbsoluteSizeSpan numberSpan = new AbsoluteSizeSpan(getResources()
                    .getDimensionPixelSize(R.dimen.health_list_title_percent));
            AbsoluteSizeSpan textSpan = new AbsoluteSizeSpan(getResources()
                    .getDimensionPixelSize(R.dimen.health_list_title_percent_unit));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources()
                    .getColor(R.color.health_count_progress_text_normal));
            ForegroundColorSpan titleSpan = new ForegroundColorSpan(getResources()
                    .getColor(R.color.health_detail_list_step_title));
            // The number part gets the larger size and the metric's title colour, and the percent
            // unit the smaller size and normal colour.
            SpannableString spanPercentString = new SpannableString(stepPercentage + percent);
            spanPercentString.setSpan(numberSpan, 0, stepPercentage.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(titleSpan, 0, stepPercentage.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(textSpan, stepPercentage.length(),
                    spanPercentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(colorSpan, stepPercentage.length(),
                    spanPercentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            stepPercent.setText(spanPercentString);
            stepProgress.setProgress(step);

            // Count goal is fixed at 9. Example: 4 active hours give 4 * 100 / 9 = 44.
            if (countValue < 9) {
                step = countValue * 100 / 9;
            } else {
                step = 100;
            }
            stepPercentage = String.valueOf(step);
            titleSpan = new ForegroundColorSpan(getResources()
                    .getColor(R.color.health_detail_list_count_title));
            spanPercentString = new SpannableString(step + percent);
            spanPercentString.setSpan(numberSpan, 0, stepPercentage.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(titleSpan, 0, stepPercentage.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(textSpan, stepPercentage.length(),
                    spanPercentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(colorSpan, stepPercentage.length(),
                    spanPercentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            countPercent.setText(spanPercentString);
            countProgress.setProgress(step);

            // Exercise goal is fixed at 30 minutes. Example: 12 minutes give 40.
            if (time < 30) {
                step = time * 100 / 30;
            } else {
                step = 100;
            }
            stepPercentage = String.valueOf(step);
            titleSpan = new ForegroundColorSpan(getResources()
                    .getColor(R.color.health_detail_list_time_title));
            spanPercentString = new SpannableString(step + percent);
            spanPercentString.setSpan(numberSpan, 0, stepPercentage.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(titleSpan, 0, stepPercentage.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(textSpan, stepPercentage.length(),
                    spanPercentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spanPercentString.setSpan(colorSpan, stepPercentage.length(),
                    spanPercentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            timePercent.setText(spanPercentString);
            timeProgress.setProgress(step);

            // The step chart spans 0 to stepGoal, exercise 0 to 30 minutes, heart rate uses the
            // hourly items, and the count view uses countGoal.
            stepDetailProgress.loadDataWithYAxis(chartData.steps, 0, stepGoal, periodType);
            timeDetailProgress.loadDataWithYAxisFixed(chartData.exerciseMinutes, 0,
                    30, periodType);
            heartRateDetailProgress.loadHeartRateData(chartData.hourlyItems, 0, periodType);
            countDetailProgress.setDays(chartData.activeHours, countGoal);
        }

    }

    /**
     * Returns the first pooled day holder whose view has no parent, or null when all six are
     * attached.
     */
    private DayItemHolder findEmptyDayPage() {
        for (int i = 0; i < dayPages.size(); ++i) {
            DayItemHolder dayItemHolder = dayPages.get(i);
            if (dayItemHolder.getView().getParent() == null) {
                return dayItemHolder;
            }
        }
        return null;
    }

    /**
     * Returns the first detached period holder, or null when all six are attached.
     */
    private PeriodItemHolder findEmptyPeriodPage() {
        for (int i = 0; i < periodPages.size(); ++i) {
            PeriodItemHolder holder = periodPages.get(i);
            if (holder.getView().getParent() == null) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Holds the views of one week or month page: average values and detail charts for steps, time,
     * count and heart rate, with no percentages.
     */
    class PeriodItemHolder {

        View root;

        private TextView stepValue;

        private TextView countValue;

        private TextView timeValue;

        HealthTimeProgressView stepDetailProgress;

        HealthTimeProgressView timeDetailProgress;

        HealthTimeProgressView countDetailProgress;

        HealthTimeProgressView heartRateDetailProgress;

        private TextView heartRateValue;

        View stepRow;

        View timeRow;

        View countRow;

        public PeriodItemHolder(View root) {
            this.root = root;
            // Loads the DIN font from assets each time a holder is built.
            TypefaceLoader.loadTypeface(
                    getResources().getAssets(), "fonts/DIN-Regular.otf");
            stepValue = (TextView) root.findViewById(R.id.step_number);
            stepDetailProgress = (HealthTimeProgressView) root.findViewById(R.id.step_detail_progress);

            timeValue = (TextView) root.findViewById(R.id.time_number);
            timeDetailProgress = (HealthTimeProgressView) root.findViewById(R.id.time_detail_progress);

            countValue = (TextView) root.findViewById(R.id.count_number);
            countDetailProgress = (HealthTimeProgressView) root.findViewById(
                    R.id.count_detail_progress);
            heartRateValue = (TextView) root.findViewById(R.id.heart_rate_number);
            heartRateDetailProgress = (HealthTimeProgressView) root
                    .findViewById(R.id.heart_rate_detail_progress);
            FontHelper.applyTypeface(new TextView[]{stepValue, timeValue, countValue, heartRateValue});
            if (SleepCapabilities.isHeartTrackingCapable(HealthActivity.this)) {
                root.findViewById(R.id.heart_rate_row).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.heart_rate_row).setVisibility(View.GONE);
            }
            root.findViewById(R.id.step_title).setOnClickListener(clickListener);
            root.findViewById(R.id.time_title).setOnClickListener(clickListener);
            root.findViewById(R.id.count_title).setOnClickListener(clickListener);
            root.findViewById(R.id.heart_rate_title).setOnClickListener(clickListener);
            stepRow = root.findViewById(R.id.step_row);
            timeRow = root.findViewById(R.id.time_row);
            countRow = root.findViewById(R.id.count_row);
            // As with day pages, exercise data is checked once: with it, time and count rows show
            // and the step chart gets the new margin and regular height; without it, they hide and
            // the chart gets the older margin and height.
            final boolean hasExerciseData = dataManager.hasExerciseData();
            if (hasExerciseData) {
                timeRow.setVisibility(View.VISIBLE);
                countRow.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stepDetailProgress.getLayoutParams();
                params.topMargin = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_new_progress_margin);
                params.height = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_progress_detail_height);
                stepDetailProgress.setLayoutParams(params);
            } else {
                timeRow.setVisibility(View.GONE);
                countRow.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stepDetailProgress.getLayoutParams();
                params.topMargin = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_new_progress_old_margin);
                params.height = getResources()
                        .getDimensionPixelSize(R.dimen.health_list_progress_detail_old_height);
                stepDetailProgress.setLayoutParams(params);
            }
        }

        public View getView() {
            return root;
        }

        /**
         * Selection rebinds with the position, filling it from the cache's week or month data.
         */
        public void onSelected(int position) {
            bind(position);
        }

        /**
         * Fills four lists for the position: fillWeek for period 2, fillMonth otherwise. A
         * negative index leaves the lists empty, giving zero averages and empty charts.
         */
        public void bind(int index) {
            String average = getResources().getString(R.string.health_average);
            String stepUnit = getResources().getString(R.string.health_step_unit);
            String timeUnit = getResources().getString(R.string.health_time_unit);
            String countUnit = getResources().getString(R.string.health_count_unit);
            List<Recorder.Item> stepData = new ArrayList<Recorder.Item>();
            List<Recorder.Item> timeData = new ArrayList<Recorder.Item>();
            List<Recorder.Item> countData = new ArrayList<Recorder.Item>();
            ArrayList<Recorder.Item> heartRateData = new ArrayList<Recorder.Item>();
            if (index >= 0) {
                if (periodType == 2) {
                    dataManager.fillWeek(stepData, timeData, countData, heartRateData, index);
                } else {
                    dataManager.fillMonth(stepData, timeData, countData, heartRateData, index);
                }
            }

            // Averages are integer sums divided by entry count. Time and count are read at the
            // same indices as steps, so their lists must be at least as long as stepData. Example:
            // steps 7000, 8000, 9500 average to 8166.
            int stepValue = 0, timeValue = 0, countValue = 0;
            if (stepData.size() > 0) {
                for (int i = 0; i < stepData.size(); i++) {
                    stepValue += stepData.get(i).value;
                    timeValue += timeData.get(i).value;
                    countValue += countData.get(i).value;
                }
                stepValue = stepValue / stepData.size();
                timeValue = timeValue / timeData.size();
                countValue = countValue / countData.size();
            }

            // Each text shows the localized "average" word, the value and its unit.
            this.stepValue.setText(average + " " + stepValue + " " + stepUnit);
            this.timeValue.setText(average + " " + timeValue + " " + timeUnit);
            this.countValue.setText(average + " " + countValue + " " + countUnit);
            // Steps are charted 0 to stepGoal, time 0 to 30 and count 0 to 9 with the period type;
            // heart rate uses its own loader.
            stepDetailProgress.loadDataWithYAxis(stepData, 0, stepGoal, periodType);
            timeDetailProgress.loadDataWithYAxisFixed(timeData, 0, 30, periodType);
            countDetailProgress.loadCountData(countData, 0, 9, periodType);
            heartRateDetailProgress.loadHeartRateData(heartRateData, 0, periodType);
        }
    }
}
