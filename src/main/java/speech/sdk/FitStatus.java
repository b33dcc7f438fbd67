package speech.sdk;

/**
 * Outcome of a Google Fit history call. Statuses built by HistoryClientImpl itself always report
 * code 0.
 */
public interface FitStatus {
    /**
     * Whether the request was successful or not.
     */
    boolean isSuccess();

    /**
     * Returns a short error message for the status. The method is useful for debugging
     * purposes and should not be used to display messages to the user.
     *
     * Note: this value might be {@code null} even if {@link #isSuccess()} is {@code false}.
     */
    String getErrorMsg();

    /**
     * Get the error code.
     */
    int getCode();
}
