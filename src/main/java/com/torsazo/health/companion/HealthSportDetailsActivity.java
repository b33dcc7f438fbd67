/*
 * Shows the details of one sport record inside a fragment. On first creation it copies the
 * launching intent's "sportId" and "type" extras into the fragment's arguments and adds the
 * fragment to the layout's container.
 */
package com.torsazo.health.companion;

import android.os.Bundle;

import com.torsazo.log.page.PageTracker;

import speech.sdk.BaseActivity;
import speech.sdk.CompanionTracker;
import speech.sdk.R;
import speech.sdk.SportDetailFragment;

/**
 * One sport record's details (SportDetailFragment); extras "sportId" and "type" (SportType) are
 * the fragment's arguments.
 */
public class HealthSportDetailsActivity extends BaseActivity {

    @Override
    public PageTracker getPageTracker() {
        // Views of this page are reported under the "fitness" page tracker, the same key the
        // shares page uses.
        return CompanionTracker.getInstance().getPageTracker("fitness");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_activity_sport_detail);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the earlier one, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            SportDetailFragment fragment = new SportDetailFragment();
            Bundle b = new Bundle();
            b.putString("sportId", getIntent().getStringExtra("sportId"));
            b.putSerializable("type", getIntent().getSerializableExtra("type"));
            fragment.setArguments(b);
            // Unlike commit(), commitAllowingStateLoss() does not throw if the activity's state
            // has already been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }
}
