package speech.sdk;

/** The view of a music page's ViewModel: bindViewModel is handed the model, or null. */
public interface ViewModelHost<T> extends DetailView<T> {
}
