package speech.sdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

/**
 * The base of the app's screens: the content sits below a toolbar with an up arrow (hideToolBar
 * removes it for full-screen pages), and a screen that returns a PageTracker has its page views
 * reported under getPageName().
 */
public class BaseActivity extends AppCompatActivity {
    private Toolbar toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageTracker tracker = namedPageTracker();
        if (tracker != null) {
            tracker.onCreate(getPageName());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_base);
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        toolBar = (Toolbar) findViewById(R.id.base_toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** A toolbar of the page's own (its layout's or a fragment's) replaces this one on screen. */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (toolbar != toolBar) {
            hideToolBar();
        }
    }

    public void hideToolBar() {
        if (toolBar != null) {
            toolBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The tracker for this screen's page views; none by default. */
    public PageTracker getPageTracker() {
        return null;
    }

    /** getPageTracker, for a page with a name only. */
    private PageTracker namedPageTracker() {
        return getPageName() != null ? getPageTracker() : null;
    }

    /** The registered name of this page (PageNameRegistry2); null leaves the page untracked. */
    public String getPageName() {
        return PageNameRegistry2.hasPageName(getClass()) ? PageNameRegistry2.getPageName(getClass())
                : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker tracker = namedPageTracker();
        if (tracker != null) {
            tracker.onShow(getPageName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker tracker = namedPageTracker();
        if (tracker != null) {
            tracker.onHide(getPageName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PageTracker tracker = namedPageTracker();
        if (tracker != null) {
            tracker.onDestroy(getPageName());
        }
    }
}
