package speech.sdk;

/** Callbacks of PwdPresenterImpl, on the main thread. */
public interface PwdView {
    /** Sign-up, reset or binding went through. */
    void onSuccess();

    void onError(String message);

    /** Login went through. */
    void onComplete();

    /** Login failed. */
    void onErrorAndReturn(String message);
}
