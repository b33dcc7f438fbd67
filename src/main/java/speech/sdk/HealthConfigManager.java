package speech.sdk;

import android.annotation.SuppressLint;

/**
 * Lazily created process-wide singleton. The volatile field with the double check hands other
 * threads only a fully built instance.
 */
public class HealthConfigManager extends TimeChangeAwareCache {
    @SuppressLint("StaticFieldLeak")
    private static volatile HealthConfigManager instance;

    public static HealthConfigManager getInstance() {
        if (instance == null) {
            synchronized (HealthConfigManager.class) {
                if (instance == null) {
                    instance = new HealthConfigManager();
                }
            }
        }
        return instance;
    }

    public static HealthDataStore2 getConfig() {
        return getInstance().store;
    }

    @Override
    public void refreshSummaries() {
        int validDeviceId = HealthMessenger.getStorage().getSleepSummary(context).lightSleep;
        // The active-hour start is the lower argument and the start plus 11 the upper. This runs
        // before the superclass refresh.
        summaryCalculator.setWindow(validDeviceId, validDeviceId + 11);

        super.refreshSummaries();
    }
}
