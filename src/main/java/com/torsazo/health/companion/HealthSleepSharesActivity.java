/*
 * Shows a SleepShareFragment, passing on the "sleepId" extra from the launching intent as the
 * fragment argument of the same name.
 */
package com.torsazo.health.companion;

import android.os.Bundle;

import com.torsazo.log.page.PageTracker;

import speech.sdk.BaseActivity;
import speech.sdk.R;
import speech.sdk.SleepShareFragment;

public class HealthSleepSharesActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.health_activity_shares);

        // Adds the fragment only on first creation, since the fragment manager restores it after
        // recreation.
        if (savedInstanceState == null) {
            SleepShareFragment sleepDetailFragment = new SleepShareFragment();
            Bundle b = new Bundle();
            b.putString("sleepId", getIntent().getStringExtra("sleepId"));
            sleepDetailFragment.setArguments(b);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sleepDetailFragment).commit();
        }
    }

    @Override
    public PageTracker getPageTracker() {
        // Returns null, so this screen supplies no page tracker.
        return null;
    }
}
