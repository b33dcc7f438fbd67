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

    /** Keeps the watch's current step count. */
    void setStepGoal(Context context, int steps);

    /** Brings the stored health data up to date on the screens. */
    void requestFullPull(Context context);

    /** The goals: deepSleep is the step goal, lightSleep the hour the active hours start. */
    default SleepSummary getSummary(Context context) {
        return loadSummary(context);
    }

    default SleepSummary getSleepSummary(Context context) {
        return loadSummary(context);
    }

    default void setSleepSummary(Context context, SleepSummary summary) {
        saveSummary(context, summary);
    }

    /** Sends a message to the watch. */
    default void sendMessage(String path, byte[] data) {
        putBytes(path, data);
    }
}
