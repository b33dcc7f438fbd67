/*
 * Shows a three-page swipeable introduction, with one fragment per page built by a pager adapter.
 * Each fragment reads its page index from its arguments and picks a background, icon, title and
 * messages for that page. It also highlights the matching dot in the page indicator. The activity
 * watches page changes so the start button is shown only on the last page. Tapping that button
 * opens the watch main screen in paired mode in a fresh task and closes the guide.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.BaseActivity;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    // three pages
    private static final int COUNT = 3;
    private ViewPager mPager;
    private GuidePagerAdapter mAdapter;
    private Button mStartBt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        hideToolBar();
        mPager = (ViewPager) findViewById(R.id.pager);
        mStartBt = (Button) findViewById(R.id.start);
        mStartBt.setOnClickListener(this);
        mAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        // The started flag is written as soon as the guide is created, so it is set even if the
        // user leaves before tapping start.
        CompanionSetting.setStartedFlag(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.start) {
            // start as paired watch mode
            Intent intent = new Intent(this, TicwearWatchMainActivity.class);
            intent.putExtra("watch_paired", true);
            // NEW_TASK together with CLEAR_TASK drops every existing activity in the task, so
            // pressing back from the main screen cannot return to the guide.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Index 2 is the last of the COUNT pages (0, 1, 2), so the start button appears only
        // there. This literal must change together with COUNT.
        if(position == 2) {
            mStartBt.setVisibility(View.VISIBLE);
        } else {
            mStartBt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    class GuidePagerAdapter extends FragmentPagerAdapter {
        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Each page gets a new fragment that carries its index in its arguments, so the
            // fragment can still read the index after the system recreates it.
            return GuideFragment.create(pos);
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }

    public static class GuideFragment extends Fragment {
        static final String EXTRA_POSITION = "extra_position";
        int mPosition = 0;

        /**
         * The position is passed through arguments rather than a constructor, because a fragment
         * restored by the framework is built with its no-argument constructor.
         */
        public static GuideFragment create(int pos) {
            GuideFragment guide = new GuideFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_POSITION, pos);
            guide.setArguments(bundle);
            return guide;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle extra = getArguments();
            // Without arguments the position stays 0 and the first page is drawn.
            if(extra != null) {
                mPosition = extra.getInt(EXTRA_POSITION);
            }
            // The defaults describe page 0; pages 1 and 2 replace them, and any other index falls
            // back to page 0's content.
            int layoutId = R.drawable.bg_yindao_1;
            int iconId = R.drawable.pic_yindao_1;
            int titleId = R.string.voice_search;
            int msg1Id = R.string.voice_search_message1;
            int msg2Id = R.string.voice_search_message2;
            if(mPosition == 1) {
                layoutId =  R.drawable.bg_yindao_1;
                iconId = R.drawable.pic_yindao_2;
                titleId = R.string.push_management;
                msg1Id = R.string.push_introduction;
                msg2Id = R.string.push_introduction_second;
            } else if(mPosition == 2) {
                layoutId =  R.drawable.bg_yindao_1;
                iconId = R.drawable.pic_yindao_3;
                titleId = R.string.adundant_apps;
                msg1Id = R.string.apps_message1;
                // The value -1 marks "no second message", which only page 2 uses.
                msg2Id = -1;
            }
            View view = inflater.inflate(R.layout.view_pager_guide,null);
            view.setBackgroundResource(layoutId);
            view.findViewById(R.id.icon).setBackgroundResource(iconId);
            TextView tv = (TextView) view.findViewById(R.id.title);
            tv.setText(titleId);
            tv = (TextView) view.findViewById(R.id.message);
            tv.setText(msg1Id);
            if(msg2Id != -1) {
                tv = (TextView) view.findViewById(R.id.second_message);
                tv.setText(msg2Id);
            } else {
                tv = (TextView) view.findViewById(R.id.second_message);
                // INVISIBLE rather than GONE keeps the empty line's space, so page 2 keeps the
                // same layout as the other pages.
                tv.setVisibility(View.INVISIBLE);
            }
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.indicator);
            // The indicator's child at the page index is highlighted. For example, page 1 colours
            // the second dot, so the indicator needs at least COUNT children.
            View dot = ll.getChildAt(mPosition);
            dot.setBackgroundResource(R.drawable.dot_1);
            return view;
        }
    }
}
