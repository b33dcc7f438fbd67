/*
 * Top-level sleep detail screen: a header with score, time in bed and average heart rate, plus a
 * three-tab pager holding the depth, heart-rate and morning-pulse fragments. createModel builds a
 * SleepRecordLoader from the "sportId" argument, and bind subscribes to its records to fill the
 * header. Every pager child receives this fragment's arguments, so each tab gets the same record
 * id. The back button finishes the activity; the share button opens the share activity with the id
 * under "sleepId".
 */
package speech.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.health.companion.HealthSleepSharesActivity;
import com.torsazo.sleep.data.pojo.SleepRecord;

import java.util.concurrent.TimeUnit;

import rx.subscriptions.CompositeSubscription;

public class SleepDetailFragment extends BaseFragment2
        implements View.OnClickListener, DetailView<SleepRecordLoader> {

    @Override
    @NonNull
    protected BasePresenter2 createModel() {
        // getArguments is dereferenced directly, so the fragment must be created with a bundle
        // containing "sportId".
        Bundle args = getArguments();
        sportId = args.getString("sportId");
        return new SleepRecordLoader(sportId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    TextView scoreText;
    TextView durationText;
    TextView heartText;
    ViewPager viewPager;
    TabLayout tabLayout;
    private String sportId;

    private CompositeSubscription disposables = new CompositeSubscription();

    @Override
    public void bind(SleepRecordLoader model) {
        // Clearing first releases an earlier loader's subscription; null only unsubscribes.
        disposables.clear();

        if (model != null) {
            disposables.add(Observables.subscribe(model.getRecords(),
                    (observable, record) -> showRecord(observable, record)));
        }
    }

    private void showRecord(Observable2 observable, SleepRecord record) {
        // The header duration is the InBed span truncated to minutes. A score of 82.6 shows as 83
        // and is colored by SleepColors using its float value.
        int during = (int) TimeUnit.MILLISECONDS.toMinutes(record.getDuration(SleepRecord.TimeType.InBed));
        scoreText.setTextColor(SleepColors.getScoreColor(getContext(), (float) record.score));
        scoreText.setText(String.valueOf(Math.round(record.score)));
        durationText.setText(SleepTextFormatter.formatDuration(getContext(), during));
        // The average heart rate is rounded the same way: 61.5 gives 62.
        heartText.setText(String.valueOf(Math.round(record.heartRate)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment_sleep_detail, container, false);
        scoreText = view.findViewById(R.id.sleep_score);
        durationText = view.findViewById(R.id.sleep_during);
        heartText = view.findViewById(R.id.sleep_avg_heart);
        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tab_layout);
        // Both header buttons share this fragment's onClick, which tells them apart by view id.
        view.findViewById(R.id.sleep_title_bar_back).setOnClickListener(this);
        view.findViewById(R.id.sleep_share).setOnClickListener(this);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.health_sleep_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.health_sleep_heart_rate_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.health_sleep_morning_pulse_title));
        // Tabs are added in the same order as the pager pages, so tab position and page index
        // match.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        DetailPagerAdapter pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The two listeners link both directions: swiping the pager moves the tab indicator, and
        // selecting a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sleep_title_bar_back) {
            getActivity().finish();
        } else if (id == R.id.sleep_share) {
            Intent phoneSleepDetail = new Intent(getActivity(), HealthSleepSharesActivity.class);
            // Passes the id read in createModel, but under "sleepId" rather than the "sportId" key
            // this fragment reads.
            phoneSleepDetail.putExtra("sleepId", sportId);
            startActivity(phoneSleepDetail);
        }
    }

    @NonNull
    @Override
    protected DetailView getViewCallback() {
        return this;
    }

    /**
     * Non-static inner class, so getItem can reach the outer fragment's getArguments.
     */
    class DetailPagerAdapter extends FragmentPagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must equal the three tabs added in onCreateView.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 return null; getCount keeps requests within that range.
            // Each child receives this fragment's arguments.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SleepDepthFragment();
                    fragment.setArguments(getArguments());
                    break;
                case 1:
                    fragment = new HeartRateFragment();
                    fragment.setArguments(getArguments());
                    break;
                case 2:
                    fragment = new SleepMorningDetailFragment();
                    fragment.setArguments(getArguments());
            }
            return fragment;
        }
    }
}
