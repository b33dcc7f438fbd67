/*
 * Contract for storing per-day summaries and timestamped sections, tracking which still need
 * syncing, and publishing a change signal. Range and unsynced queries are declared non-null, while
 * getSummaryForDay may return null.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

public interface HealthDataStore2 {
    void init();
    @NonNull Collection<StepSample> getSectionsInRange(int start, int end);
    @NonNull Collection<StepSample> getSectionsForDay(long time);
    @NonNull Collection<DistanceSample2> getSummariesInRange(int start, int end);
    @Nullable DistanceSample2 getSummaryForDay(long time);
    boolean hasUnsyncedSections();
    boolean hasUnsyncedSummaries();
    @NonNull Collection<StepSample> getUnsyncedSections();
    @NonNull Collection<DistanceSample2> getUnsyncedSummaries();
    /**
     * The boolean sets the stored sync status of the saved row, and the returned sample is built
     * from the row after merging.
     */
    DistanceSample2 saveSummary(@NonNull DistanceSample2 distanceSample2, boolean synced);
    StepSample saveSection(@NonNull StepSample stepSample, boolean synced);
    void setSectionSynced(int time, boolean synced);
    void setSummarySynced(int time, boolean synced);
    Observable2<Long> getChangeNotifier();
    /** Deletes every stored section and summary. */
    void clear();
}
