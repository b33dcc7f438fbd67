package speech.sdk;

import android.content.Context;

/**
 * Extends MessageChannel, so a store also carries the path listeners HealthMessenger registers.
 */
public interface HealthDataStore extends MessageChannel {
    void clearCache(Context context);

    String getDeviceId(Context context);

    String getToken(Context context);

    String getUserId(Context context);

    SleepSummary loadSummary(Context context);

    void putBytes(String path, byte[] data);

    void reset(Context context);

    void saveSummary(Context context, SleepSummary sleepSummary);

    void scheduleTask(Context context, Runnable runnable);

    void setSyncInterval(Context context, int interval);
}
