package speech.sdk;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.log.page.PageTracker;

/**
 * The base of the account pages: the view is inflated from getLayoutId, and a page that names
 * its analytics module (getModule) has its views and clicks reported to that module under
 * getPageName. showLoading shows a progress dialog until hideLoading.
 */
public class BaseFragment extends Fragment {
    private ProgressDialog loadingDialog;

    /** The layout of this page, or 0 when the page makes its view itself. */
    protected int getLayoutId() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        if (layoutId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(layoutId, container, false);
    }

    /** The analytics module of this page ("login", "sign"...); null leaves the page untracked. */
    public String getModule() {
        return null;
    }

    public PageTracker getPageTracker() {
        String module = getModule();
        return module == null || getPageName() == null ? null
                : CompanionTracker.getInstance().getPageTracker(module);
    }

    /** The registered name of this page (PageNameRegistry2); null leaves the page untracked. */
    public String getPageName() {
        return PageNameRegistry2.hasPageName(getClass()) ? PageNameRegistry2.getPageName(getClass())
                : null;
    }

    /** Reports a click on the button of this page to the page's module. */
    public void trackClick(String button) {
        String module = getModule();
        if (module != null && getPageName() != null) {
            CompanionTracker.getInstance().getBuilderFactory(module).click()
                    .page(getPageName()).button(button).track();
        }
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void showLoading(int messageId) {
        showLoading(getString(messageId));
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Titles the hosting screen. */
    public void setTitle(CharSequence title) {
        getActivity().setTitle(title);
    }

    public void setTitle(int titleId) {
        getActivity().setTitle(titleId);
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
    public void onResume() {
        super.onResume();
        PageTracker tracker = getPageTracker();
        if (tracker != null) {
            tracker.onShow(getPageName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PageTracker tracker = getPageTracker();
        if (tracker != null) {
            tracker.onHide(getPageName());
        }
    }

    @Override
    public void onDestroyView() {
        hideLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PageTracker tracker = getPageTracker();
        if (tracker != null) {
            tracker.onDestroy(getPageName());
        }
    }
}
