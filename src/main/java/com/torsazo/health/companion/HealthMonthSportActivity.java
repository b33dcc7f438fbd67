/*
 * Hosts a MonthSportListFragment in the shared single-fragment activity, under the sports history
 * title.
 */
package com.torsazo.health.companion;

import android.support.v4.app.Fragment;

import speech.sdk.MonthSportListFragment;
import speech.sdk.R;
import speech.sdk.SingleFragmentActivity;

public class HealthMonthSportActivity extends SingleFragmentActivity{

    @Override
    public Fragment createFragment() {
        return new MonthSportListFragment();
    }

    @Override
    public int getTitleRes() {
        return R.string.sports_history;
    }
}
