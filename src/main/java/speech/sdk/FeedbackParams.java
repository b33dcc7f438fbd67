package speech.sdk;

import android.os.Bundle;

/**
 * What the feedback screens send with each report: the app's package, the folder of its log files
 * and the part of a file name that marks one, the product, and who hears of the result.
 */
public class FeedbackParams {
    public final String packageName;
    public final String logDir;
    public final String logSuffix;
    public final String product;
    public final Callback callback;

    public FeedbackParams(String packageName, String logDir, String logSuffix, String product,
            Callback callback) {
        this.packageName = packageName;
        this.logDir = logDir;
        this.logSuffix = logSuffix;
        this.product = product;
        this.callback = callback;
    }

    /** Told on the main thread, with the report that was sent. */
    public interface Callback {
        void onFeedbackSendSuccess(Bundle bundle);

        void onFeedbackSendFailed(Bundle bundle);
    }
}
