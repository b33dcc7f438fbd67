package speech.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * The base of the health detail and share pages: the fragment's model (createModel) runs from
 * onCreate to onDestroy, and is bound to the page's DetailView (getViewCallback) while the view
 * exists. Pages override one of the names of each pair of hooks: createModel, createPresenter or
 * buildModel; getViewCallback, getPresenterCallback, getCallback, getPresenter or getDetailView.
 */
public abstract class BaseFragment2 extends Fragment {
    private BasePresenter2 model;
    private DetailView view;

    protected BasePresenter2 createModel() {
        return createPresenter();
    }

    protected BasePresenter2 createPresenter() {
        return buildModel();
    }

    protected BasePresenter2 buildModel() {
        return null;
    }

    protected DetailView getViewCallback() {
        return getPresenterCallback();
    }

    protected DetailView getPresenterCallback() {
        return getCallback();
    }

    protected DetailView getCallback() {
        return getPresenter();
    }

    protected DetailView getPresenter() {
        return getDetailView();
    }

    protected DetailView getDetailView() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = createModel();
        if (model != null) {
            model.start();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views of onCreateView and onViewCreated are all in place here.
        view = getViewCallback();
        if (view != null) {
            view.bind(model);
        }
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            view.bind(null);
            view = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (model != null) {
            model.destroy();
            model = null;
        }
    }
}
