/*
 * Reports true while the shared health store still holds unsynced sections or summaries.
 */
package speech.sdk;

public class SleepSyncChecker {
    public static boolean isSyncing() {
        HealthDataStore2 config = HealthConfigManager.getConfig();
        return config.hasUnsyncedSections() || config.hasUnsyncedSummaries();
    }
}
