package speech.sdk;

import android.content.Context;

import com.torsazo.log.Analytics;
import com.torsazo.log.Properties;
import com.torsazo.log.crash.CrashFileHelper;
import com.torsazo.log.crash.CrashHandler;

/**
 * The feedback module's start: the analytics that hears of sent reports, the product named in
 * them, and the crash handler that writes each uncaught exception to a crash file
 * (CrashFileHelper).
 */
public class FeedbackHelper {
    private static Analytics analytics;
    private static String product;

    public static void init(Analytics analytics, String product) {
        FeedbackHelper.analytics = analytics;
        FeedbackHelper.product = product;
        final CrashFileHelper crashFiles = new CrashFileHelper(AppContext.get());
        CrashHandler.getInstance().setOnReportListener(new CrashHandler.OnReportListener() {
            @Override
            public void onReport(String crashMsg) {
                crashFiles.saveMsgByCurrTime(crashMsg);
            }
        });
    }

    public static String getProduct() {
        return product;
    }

    static void track(String event, Properties properties) {
        if (analytics != null) {
            analytics.track(event, properties);
        }
    }
}
