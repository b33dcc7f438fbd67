/*
 * Shows daily heart-rate pages in a ViewPager, kept in step with a scrolling date picker whose
 * labels come from ActivityDataCache day starts. The picker's onScroll and onValueChanged move the
 * pager through scrollToPage, and onPageSelected scrolls the picker back after a swipe.
 * currentIndex and selectedPosition carry the state between these callbacks. Unlike the health
 * center, it has no sync, pull or loading handling.
 */
package com.torsazo.health.companion;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.log.page.PageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import speech.sdk.ActivityDataCache;
import speech.sdk.BaseActivity;
import speech.sdk.CompanionTracker;
import speech.sdk.FontHelper;
import speech.sdk.HealthPagerHolder;
import speech.sdk.R;

public class HealthHeartRateActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        DatePicker.OnScrollListener,
        DatePicker.OnValueChangedListener {

    private ViewPager viewPager;
    private DatePicker datePicker;
    private List<String> dateLabels = new ArrayList<>();
    private ImageView todayIcon;
    private ActivityDataCache dateRepository;
    private List<Long> dates;
    /**
     * Stays -1 until onCreate sets it to the last label index, and onPageSelected skips negative
     * values.
     */
    private int currentIndex = -1;
    /**
     * Last value from the picker's onScroll; the pager moves only while it is 0.
     */
    private int selectedPosition;

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("health");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The translucent status flag is set before super.onCreate and setContentView inflate the
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_heart_rate);

        FontHelper.applyTitleFont((TextView) findViewById(R.id.title));

        todayIcon = (ImageView) findViewById(R.id.today);
        String language = getResources().getConfiguration().locale.getLanguage();
        // A language code containing "zh" keeps the layout's default today icon; every other
        // language gets the English one.
        boolean isZh = language.contains("zh");
        if (!isZh) {
            todayIcon.setImageResource(R.drawable.ic_health_data_today_en);
        }

        datePicker = (DatePicker) findViewById(R.id.date_picker);
        datePicker.setOnScrollListener(this);
        datePicker.setOnValueChangedListener(this);

        todayIcon.setOnClickListener(this);
        findViewById(R.id.base_titlebar_back).setOnClickListener(this);

        dateRepository = ActivityDataCache.getInstance(this);

        dates = dateRepository.getDayStarts();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd E", Locale.getDefault());
        // Label i is the formatted day start i in the default locale, so picker values line up
        // with the dates list.
        for (int i = 0; i < dates.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dates.get(i));
            dateLabels.add(sdf.format(calendar.getTime()));
        }
        datePicker.setWrapSelectorWheel(false);
        datePicker.setDisplayedValues(dateLabels.toArray(new String[0]));
        datePicker.setMinValue(0);
        datePicker.setMaxValue(dateLabels.size() - 1);
        // Starts on the last date with the today icon hidden; the today button later returns to
        // this value.
        datePicker.setValue(dateLabels.size() - 1);
        currentIndex = dateLabels.size() - 1;
        todayIcon.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(1);
        // The adapter is set after currentIndex, so setCurrentItem receives the last label index.
        viewPager.setAdapter(new HeartRatePagerAdapter());
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter before super.onDestroy lets the pager destroy its pages, and
        // destroyItem releases each holder.
        viewPager.setAdapter(null);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.base_titlebar_back) {
            finish();
        } else if (v.getId() == R.id.today) {
            // Resets the picker and currentIndex to the last date and hides the today icon, then
            // moves the pager if the scroll value allows.
            datePicker.setValue(dateLabels.size() - 1);
            currentIndex = dateLabels.size() - 1;
            scrollToPage(selectedPosition, currentIndex);
            todayIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(DatePicker v, int position) {
        selectedPosition = position;
        scrollToPage(selectedPosition, currentIndex);
    }

    @Override
    public void onValueChanged(DatePicker v, int oldVal, int newVal) {
        currentIndex = newVal;
        // The today icon shows only while a date other than the last is selected.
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
        // Jumps without animation only when the value from onScroll is 0 and the pager is on a
        // different page; otherwise it waits for a later callback.
        if (scrollState == 0
                && index != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(index, false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe that moves away from currentIndex scrolls the picker one step in the same
        // direction.
        if (currentIndex != position && currentIndex >= 0) {
            if (position > currentIndex) {
                datePicker.smoothScroll(true);
            } else {
                datePicker.smoothScroll(false);
            }
        }
    }

    class HeartRatePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return item instanceof HealthPagerHolder
                    && view == ((HealthPagerHolder) item).getView();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            HealthPagerHolder holder = (HealthPagerHolder) item;
            container.removeView(holder.getView());
            holder.release();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position p shows index dates.size()-1-p; with 5 dates, position 4 shows index 0.
            int index = dates.size() - 1 - position;
            HealthPagerHolder holder = new HealthPagerHolder(container, index);

            container.addView(holder.getView());
            holder.loadData();

            return holder;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof HealthPagerHolder) {
                ((HealthPagerHolder) object).refresh();
            }
            // The superclass result keeps each page in place, so a data change refreshes holders
            // without recreating them.
            return super.getItemPosition(object);
        }
    }
}
