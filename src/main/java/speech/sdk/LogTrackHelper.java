/*
 * Gates SDK analytics on a device check that allows tracking only when the device is not a special
 * model and not a global or Taiwan ROM. init creates the SdkAnalytics singleton only when tracking
 * is allowed. createBuilderFactory returns null when tracking is not allowed. Otherwise it prefers
 * the static analytics field when set, falls back to the SdkAnalytics instance, and throws if
 * neither exists.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.CommonTrack;

public class LogTrackHelper {

    private static Analytics analytics;

    public static void init(Context context) {
        if (!isTrackingAllowed()) {
            DebugLogger.debug("LogTrackHelper", "abort init because can not track in this version");
            return;
        }

        SdkAnalytics.init(context);
    }

    /**
     * Create BuilderFactory, return null when can not track, otherwise init first.
     *
     * @return create {@link com.torsazo.log.CommonTrack.BuilderFactory}.
     */
    @Nullable
    public static CommonTrack.BuilderFactory createBuilderFactory() {
        if (!isTrackingAllowed()) {
            DebugLogger.debug("LogTrackHelper", "can not track in this version");
            return null;
        }

        Analytics engine = SdkAnalytics.getInstance();
        if (LogTrackHelper.analytics != null) {
            engine = LogTrackHelper.analytics;
        }
        // Null here means init was never called on an allowed device.
        if (engine == null) {
            throw new IllegalStateException("Should call init first");
        }

        // Every factory is tagged with the fixed values "sdk" and "phone".
        return CommonTrack.BuilderFactory.with(engine, "sdk", "phone");
    }

    public static boolean isTrackingAllowed() {
        return !DeviceConfig.isSpecialModel() && !DeviceConfig.isGlobalRom() && !DeviceConfig.isTaiwanRom();
    }
}
