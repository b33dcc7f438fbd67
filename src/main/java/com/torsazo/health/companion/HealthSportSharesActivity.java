/*
 * Hosts the share tabs of one sport record. When the activity starts fresh, it forwards the
 * intent's "sportId" and "type" extras to the fragment as arguments.
 */
package com.torsazo.health.companion;

import android.os.Bundle;

import com.torsazo.log.page.PageTracker;

import speech.sdk.BaseActivity;
import speech.sdk.CompanionTracker;
import speech.sdk.R;
import speech.sdk.SportShareTabsFragment;

/**
 * The sport record's share pages (SportShareTabsFragment), started from its details with the
 * extras "sportId" and "type".
 */
public class HealthSportSharesActivity extends BaseActivity {

    @Override
    public PageTracker getPageTracker() {
        // Reports this page under the "fitness" tracker key, so details and shares count as one
        // area.
        return CompanionTracker.getInstance().getPageTracker("fitness");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_activity_shares);
        // A null bundle means a fresh start; on recreation the restored fragment is kept instead
        // of adding a duplicate.
        if (savedInstanceState == null) {
            SportShareTabsFragment fragment = new SportShareTabsFragment();
            Bundle b = new Bundle();
            b.putString("sportId", getIntent().getStringExtra("sportId"));
            b.putSerializable("type", getIntent().getSerializableExtra("type"));
            fragment.setArguments(b);
            // The commit is allowed after state saving, so it cannot fail with an
            // IllegalStateException there.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }
}
