package speech.sdk;

/** A presenter whose pending requests are cancelled by unsubscribe when its view goes. */
public interface BasePresenter {
    void unsubscribe();
}
