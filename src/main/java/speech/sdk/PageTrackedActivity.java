package speech.sdk;

import android.support.v7.widget.Toolbar;

/**
 * A screen whose page views are reported to the tracker that getPageTracker returns, and whose
 * layout may carry its own toolbar: setupToolbar makes that one the action bar.
 */
public class PageTrackedActivity extends BaseActivity {

    /** Call after setContentView: the layout's toolbar replaces the one of BaseActivity. */
    protected void setupToolbar(int toolbarId) {
        setSupportActionBar((Toolbar) findViewById(toolbarId));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
