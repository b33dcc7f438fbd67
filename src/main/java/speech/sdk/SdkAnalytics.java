/*
 * Sends tracked events through a buffered dispatcher under a fixed log name, with a dispatch
 * strategy built from the context. init creates one instance with double-checked locking on a
 * volatile field, and getInstance returns null before init. Each track call refreshes the product,
 * dimensions and identity fields and then delegates to the parent.
 */
package speech.sdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Properties;
import com.torsazo.log.ValueMap;
import com.torsazo.log.analytics.RegularAnalytics;
import com.torsazo.log.dispatch.BufferedDispatcher;
import com.torsazo.log.strategy.TorsazoDispatchStrategy;
import com.torsazo.log.util.Utils;

/**
 * Log dispatcher for the SDK. Takes logs and uploads them through a buffered dispatcher.
 */
public class SdkAnalytics extends RegularAnalytics {
    /**
     * These maps are reused across events, and each track call overwrites the same keys; track is
     * synchronized, so concurrent calls do not interleave these writes.
     */
    private final ValueMap distinctProps = new ValueMap();
    private final ValueMap dimensions = new ValueMap();
    private static volatile SdkAnalytics instance;

    private SdkAnalytics(Context context) {
        TorsazoDispatchStrategy dispatchStrategy = new TorsazoDispatchStrategy(context);
        setDispatcher(BufferedDispatcher.create(context,
                new Utils.AnalyticsExecutorService(),
                "torsazo_sdk_log",
                dispatchStrategy));
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // A volatile field with a second check inside the lock gives exactly one instance; later
        // init calls with another context are ignored.
        if (instance == null) {
            synchronized (SdkAnalytics.class) {
                if (instance == null) {
                    instance = new SdkAnalytics(context);
                }
            }
        }
    }

    public static SdkAnalytics getInstance() {
        return instance;
    }

    /**
     * Track the event.
     *
     * @param event the name of event.
     * @param props the properties of event.
     */
    @Override
    public synchronized void track(@NonNull String event, @Nullable Properties props) {
        setProduct("speech_sdk", DeviceConfig.getPackageName());

        dimensions.put("sdk_version", DeviceConfig.getBufferSize());
        dimensions.put("device_type", Build.MODEL);
        dimensions.put("device_version", Build.VERSION.RELEASE);
        // Both timestamps are taken at track time, one from the local clock and one from
        // ServiceTimeSync.
        dimensions.put("local_ts", System.currentTimeMillis());
        dimensions.put("server_ts", ServiceTimeSync.getServiceTime());

        String distinctId = DeviceConfig.getSpeechLanguage();
        // A new random msg_id is generated for each event.
        distinctProps.put("msg_id", StringUtils.randomUuid());
        distinctProps.put("device_id", DeviceConfig.getSpeechLanguage());
        distinctProps.put("user_id", UserInfoUploader.getUserId());

        setDistinctId(distinctId, distinctProps);

        setDimensions(dimensions);
        super.track(event, props);
    }
}
