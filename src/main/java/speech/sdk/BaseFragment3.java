package speech.sdk;

import android.view.View;

/**
 * The base of the music pages: a BaseFragment2 whose model is the page's ViewModel
 * (createViewModel), bound to its ViewModelHost (getViewModelHost) while the view exists.
 */
public abstract class BaseFragment3 extends BaseFragment2 {

    protected abstract ViewModel createViewModel();

    protected abstract ViewModelHost getViewModelHost();

    @Override
    protected BasePresenter2 createModel() {
        return createViewModel();
    }

    @Override
    protected DetailView getViewCallback() {
        return getViewModelHost();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
