package speech.sdk;

/**
 * The view side of a BasePresenter2: it is handed the model to show, or null when it must let go
 * of it. Views name this call bind, bindData, onDataLoaded, bindViewModel or onDataChanged; each
 * form passes on to the next, so calling bind reaches the one a view implements.
 */
public interface DetailView<T> {

    default void bind(T model) {
        bindData(model);
    }

    default void bindData(T model) {
        onDataLoaded(model);
    }

    default void onDataLoaded(T model) {
        bindViewModel(model);
    }

    default void bindViewModel(T model) {
        onDataChanged(model);
    }

    default void onDataChanged(T model) {
    }
}
