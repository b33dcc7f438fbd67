/*
 * Shows a SleepDetailFragment, passing on the "sportId" extra from the launching intent as the
 * fragment argument of the same name, and reports its page to the fitness tracker.
 */
package com.torsazo.health.companion;

import android.os.Bundle;

import com.torsazo.log.page.PageTracker;

import speech.sdk.BaseActivity;
import speech.sdk.CompanionTracker;
import speech.sdk.R;
import speech.sdk.SleepDetailFragment;

public class HealthSleepDetailsActivity extends BaseActivity {

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("fitness");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_activity_sport_detail);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and a second add would duplicate it.
        if (savedInstanceState == null) {
            SleepDetailFragment sleepDetailFragment = new SleepDetailFragment();
            Bundle b = new Bundle();
            b.putString("sportId", getIntent().getStringExtra("sportId"));
            sleepDetailFragment.setArguments(b);
            // commitAllowingStateLoss does not throw if the activity state was already saved, but
            // the add can then be lost.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sleepDetailFragment).commitAllowingStateLoss();
        }
    }
}
