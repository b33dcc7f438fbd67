/*
 * Reports each music page's lifecycle to the shared "music" page tracker. onCreate fetches the
 * tracker and logs creation, onResume and onPause log show and hide, and onDestroy logs
 * destruction and then drops the tracker.
 */
package speech.sdk;

import android.os.Bundle;

import com.torsazo.log.page.PageTracker;

public abstract class BaseMusicFragment extends BaseFragment3 {
    private PageTracker pageTracker;

    protected String getPageName() {
        // Looked up by the runtime subclass, so each concrete fragment reports under its own
        // registered name.
        return PageNameRegistry2.getPageName(this.getClass());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTracker = CompanionTracker.getInstance().getPageTracker("music");
        pageTracker.onCreate(getPageName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pageTracker.onDestroy(getPageName());
        pageTracker = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        pageTracker.onShow(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        pageTracker.onHide(getPageName());
    }
}
