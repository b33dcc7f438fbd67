/*
 * Hosts a MonthSleepListFragment in the shared single-fragment activity, under the sleep history
 * title.
 */
package com.torsazo.health.companion;

import android.support.v4.app.Fragment;

import speech.sdk.MonthSleepListFragment;
import speech.sdk.R;
import speech.sdk.SingleFragmentActivity;

public class HealthMonthSleepActivity extends SingleFragmentActivity{

    @Override
    public Fragment createFragment() {
        return new MonthSleepListFragment();
    }

    @Override
    public int getTitleRes() {
        return R.string.sleeps_history;
    }
}
