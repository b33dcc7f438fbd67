/*
 * Connects the shared TicAnalytics base to this app. A lazily built, process-wide instance sets up
 * its event dispatcher and product name, and the overrides supply the device id, the watch and
 * phone details, an extra dimension and the "phone" environment that the base class asks for.
 * enqueueEvent pushes a raw event string straight into that dispatcher.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.log.ValueMap;
import com.torsazo.log.dispatch.BufferedDispatcher;
import com.torsazo.log.dispatch.Dispatcher;
import com.torsazo.log.strategy.TorsazoDispatchStrategy;
import com.torsazo.log.util.Utils;
import com.torsazo.wear.analytics.TicAnalytics;
import com.torsazo.wear.common.base.TicwatchModels;

/**
 * Phone-side analytics client. Events go through a buffered dispatcher under the "torsazo_log"
 * name.
 */
public class PhoneAnalytics extends TicAnalytics {

    // Any context is application context, no worry leaking
    @SuppressLint("StaticFieldLeak")
    private static volatile PhoneAnalytics instance;
    private Dispatcher dispatcher;

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside the lock stops two racing first calls from building two instances. A null
     * context throws IllegalArgumentException even when the instance already exists.
     */
    public static PhoneAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (instance == null) {
            synchronized (PhoneAnalytics.class) {
                if (instance == null) {
                    instance = new PhoneAnalytics(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private PhoneAnalytics(Context context) {
        super(context);
        TorsazoDispatchStrategy strategy = new TorsazoDispatchStrategy(context);
        dispatcher = BufferedDispatcher.create(
                context, new Utils.AnalyticsExecutorService(),
                "torsazo_log", strategy);
        // Registers with the base class the same dispatcher that enqueueEvent writes to directly.
        setDispatcher(dispatcher);

        setProduct("Ticwear", "com.torsazo.ticwear");
    }

    @Override
    @NonNull
    public String getDeviceId(Context context) {
        return DeviceIdUtil.getDeviceId(context);
    }

    @Override
    @Nullable
    public WearInfo getWearInfo(Context context) {
        // When no watch device id is stored, no watch is reported: null is returned instead of a
        // half-filled WearInfo.
        if (TextUtils.isEmpty(CompanionSetting.getWearDeviceId(context))) {
            return null;
        }
        WearInfo wearInfo = new WearInfo();
        wearInfo.deviceId = CompanionSetting.getWearDeviceId(context);
        wearInfo.region = CompanionSetting.getWearVersionRegion();
        wearInfo.buildChannel = CompanionSetting.getWearChannel();
        wearInfo.businessChannel = CompanionSetting.getTicwatchChannel();
        // The raw watch model is adjusted by getFixedModel using the region read just above, so
        // region must be set first.
        wearInfo.model = TicwatchModels.getFixedModel(wearInfo.region, CompanionSetting.getWearModel());
        return wearInfo;
    }

    @Nullable
    @Override
    public PhoneInfo getPhoneInfo(Context context) {
        PhoneInfo phoneInfo = new PhoneInfo();
        phoneInfo.deviceId = getDeviceId(context);
        phoneInfo.pairedPlatform = "Android";
        phoneInfo.model = Build.MODEL;
        phoneInfo.versionName = AppContext.getVersionName(context);
        phoneInfo.buildChannel = CompanionSetting.getTicwatchChannel();
        return phoneInfo;
    }

    @Override
    public void setDimensions(ValueMap valueMap) {
        // Adds the watch version before the base class fills in its own dimensions.
        valueMap.put("ticwear_version", CompanionSetting.getWearVersion());
        super.setDimensions(valueMap);
    }

    public void enqueueEvent(String event) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.enqueue(event);
    }

    @Override
    @NonNull
    public String getEnvironment() {
        return "phone";
    }
}
