package speech.sdk;

import android.content.Context;
import android.content.Intent;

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

    /** The account's body figures with the step goal kept beside the summary. */
    default UserProfile getUserProfile(Context context) {
        AccountPrefs prefs = AccountPrefs.getInstance(context);
        UserProfile profile = UserProfile.create(null, prefs.getHeight(), prefs.getWeight(), prefs.getBirthday());
        profile.stepGoal = loadSummary(context).deepSleep;
        return profile;
    }

    /** Opens the profile screen, where the body figures and the step goal are set. */
    default void openProfile(Context context) {
        context.startActivity(new Intent().setClassName(context, "com.torsazo.companion.account.ProfileDetailActivity"));
    }
}
