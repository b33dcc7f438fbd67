/*
 * Reports a pager page's show and hide only while it is both resumed and the visible page, through
 * the subclass's tracker. The lifecycle calls and the visibility hint both lead to track, which
 * does nothing without a tracker.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torsazo.log.page.PageTracker;

/**
 * A page of a detail pager: a BaseFragment2 whose page views are reported to getPageTracker while
 * it is both resumed and the pager's visible page.
 */
public abstract class BaseDetailFragment extends BaseFragment2 {

    protected PageTracker getPageTracker() {
        return null;
    }

    protected String getPageName() {
        return PageNameRegistry2.getPageName(getClass());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageTracker tracker = getPageTracker();
        if (tracker != null) {
            tracker.onCreate(getPageName());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The shown state is read before super changes the hint. When resumed and the hint goes
        // from false to true, wasShown is false, so track(true) runs once.
        boolean wasShown = isResumed() && getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && wasShown != isVisibleToUser) {
            track(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page resumed while off screen reports nothing until its hint turns true.
        if (getUserVisibleHint()) {
            track(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            track(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PageTracker tracker = getPageTracker();
        if (tracker != null) {
            tracker.onDestroy(getPageName());
        }
    }

    private void track(boolean shown) {
        PageTracker tracker = getPageTracker();
        if (tracker == null) {
            return;
        }
        if (shown) {
            tracker.onShow(getPageName());
        } else {
            tracker.onHide(getPageName());
        }
    }
}
