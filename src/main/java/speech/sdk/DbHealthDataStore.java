/*
 * Stores daily summaries and timestamped sections in the database and signals listeners when they
 * change. Each save and clear ends with notifyChanged, which posts one runnable to the main
 * looper; when it runs, the changes observable receives the current time in milliseconds, so
 * observers learn only that something changed, not what. A status of 2 marks a row as synced, and
 * every unsynced query selects rows whose status is not 2 and whose time is positive. init
 * prepares both tables and sends an initial notification.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DbHealthDataStore implements HealthDataStore2 {
    private final Observable2<Long> changes = new ObservableValue<>();
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            DbHealthDataStore.this.changes.setValue(System.currentTimeMillis());
        }
    };
    /**
     * Bound to the main looper, so change notifications reach observers on the UI thread whichever
     * thread saved the data.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void init() {
        Tables.prepare(SummaryEntity.class, SectionEntity.class);
        notifyChanged();
    }

    @Override
    public DistanceSample2 saveSummary(@NonNull DistanceSample2 sample, boolean toSync) {
        int time = sample.timestamp;
        // Zero or negative timestamps are refused; the unsynced queries would skip such rows
        // anyway through their time > 0 filter.
        if (time <= 0) {
            throw new IllegalArgumentException("Summary update time " + time + " is illegal");
        }
        // The day window runs from the day start to 86400 seconds later, summed as long and cast
        // back to int; for example, a start of 1,700,000,000 gives an end of 1,700,086,400.
        int start = DateUtils.getDayStart(time);
        int end = (int) (((long) start) + TimeUnit.DAYS.toSeconds(1));
        // Picks the latest existing summary inside that day, so repeated saves on one day merge
        // into that row; a new row is created only when the day has none.
        SummaryEntity entity = QueryBuilder.select().from(SummaryEntity.class).where(SummaryTable.timeColumn.greaterThanOrEq(start)).and(SectionTable.timeColumn.lessThan(end)).orderBy(SummaryTable.timeColumn, false).querySingle();
        BaseDao dao = FlowManager.getModelAdapter(SummaryEntity.class);
        if (entity == null) {
            entity = FlowManager.getInstanceAdapter(SummaryEntity.class).createNewModel();
        }
        entity.mergeFrom(sample);
        // true stores status 2, marking the row synced; false stores 0, so getUnsyncedSummaries
        // will return it.
        entity.status = toSync ? 2 : 0;
        dao.save(entity);
        notifyChanged();
        return entity.toSummary();
    }

    @Override
    public StepSample saveSection(@NonNull StepSample section, boolean isSynced) {
        if (section.timestamp <= 0) {
            throw new IllegalArgumentException("Section time " + section.timestamp + " is illegal");
        }
        // Sections are matched on their exact timestamp, so each distinct timestamp gets its own
        // row and a repeat save merges into it.
        SectionEntity entity = QueryBuilder.select().from(SectionEntity.class).where(SectionTable.timeColumn.eq(section.timestamp)).querySingle();
        if (entity == null) {
            entity = FlowManager.getInstanceAdapter(SectionEntity.class).createNewModel();
        }
        entity.mergeFrom(section);
        entity.status = isSynced ? 2 : 0;
        FlowManager.getModelAdapter(SectionEntity.class).save(entity);
        notifyChanged();
        return entity.toSection();
    }

    @Override
    @NonNull
    public Collection<StepSample> getSectionsInRange(int start, int end) {
        // Results come in ascending time order; an empty result returns the immutable
        // Collections.emptyList, so callers must not add to it.
        List<SectionEntity> list = QueryBuilder.select().from(SectionEntity.class).where(SectionTable.timeColumn.between(start).and(end)).orderBy(SectionTable.timeColumn, true).queryList();
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<StepSample> result = new ArrayList<>(list.size());
        for (SectionEntity section : list) {
            result.add(section.toSection());
        }
        return result;
    }

    @Override
    @NonNull
    public Collection<StepSample> getSectionsForDay(long time) {
        Calendar day = DateUtils.getDayCalendar(time);
        int start = (int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis());
        // Calendar field 11 is HOUR_OF_DAY, so this moves the calendar 24 hours forward to form
        // the end bound.
        day.add(11, 24);
        return getSectionsInRange(start, (int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis()));
    }

    @Override
    @NonNull
    public Collection<DistanceSample2> getSummariesInRange(int start, int end) {
        List<SummaryEntity> list = QueryBuilder.select().from(SummaryEntity.class).where(SummaryTable.timeColumn.between(start).and(end)).orderBy(SummaryTable.timeColumn, true).queryList();
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        List<DistanceSample2> result = new ArrayList<>(list.size());
        for (SummaryEntity summary : list) {
            result.add(summary.toSummary());
        }
        return result;
    }

    @Override
    @Nullable
    public DistanceSample2 getSummaryForDay(long time) {
        Calendar day = DateUtils.getDayCalendar(time);
        int start = (int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis());
        day.add(11, 24);
        int end = (int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis());
        // Descending order makes querySingle return the latest summary within the day.
        SummaryEntity entity = QueryBuilder.select().from(SummaryEntity.class).where(SummaryTable.timeColumn.between(start).and(end)).orderBy(SummaryTable.timeColumn, false).querySingle();
        return entity == null ? null : entity.toSummary();
    }

    @Override
    public boolean hasUnsyncedSections() {
        // True as soon as one section row with status other than 2 and a positive time exists.
        return QueryBuilder.select().from(SectionEntity.class).where(SectionTable.statusColumn.notEq(2)).and(SectionTable.timeColumn.greaterThan(0)).count() > 0;
    }

    @Override
    public boolean hasUnsyncedSummaries() {
        return QueryBuilder.select().from(SummaryEntity.class).where(SummaryTable.statusColumn.notEq(2)).and(SummaryTable.timeColumn.greaterThan(0)).count() > 0;
    }

    @Override
    @NonNull
    public Collection<StepSample> getUnsyncedSections() {
        List<SectionEntity> list = QueryBuilder.select().from(SectionEntity.class).where(SectionTable.statusColumn.notEq(2)).and(SectionTable.timeColumn.greaterThan(0)).orderBy(SectionTable.timeColumn, true).queryList();
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<StepSample> result = new ArrayList<>(list.size());
        for (SectionEntity section : list) {
            result.add(section.toSection());
        }
        return result;
    }

    @Override
    @NonNull
    public Collection<DistanceSample2> getUnsyncedSummaries() {
        List<SummaryEntity> list = QueryBuilder.select().from(SummaryEntity.class).where(SummaryTable.statusColumn.notEq(2)).and(SummaryTable.timeColumn.greaterThan(0)).orderBy(SummaryTable.timeColumn, true).queryList();
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        List<DistanceSample2> result = new ArrayList<>(list.size());
        for (SummaryEntity summary : list) {
            result.add(summary.toSummary());
        }
        return result;
    }

    @Override
    public void setSectionSynced(int time, boolean success) {
        // Finds the latest summary row in the day containing time and stores status 2 on success
        // or 0 otherwise; if none exists nothing is saved, and no change notification is sent
        // either way.
        int start = DateUtils.getDayStart(time);
        int end = (int) (((long) start) + TimeUnit.DAYS.toSeconds(1));
        SummaryEntity summary = QueryBuilder.select().from(SummaryEntity.class).where(SummaryTable.timeColumn.greaterThanOrEq(start)).and(SectionTable.timeColumn.lessThan(end)).orderBy(SummaryTable.timeColumn, false).querySingle();
        if (summary != null) {
            summary.status = success ? 2 : 0;
            FlowManager.getModelAdapter(SummaryEntity.class).save(summary);
        }
    }

    @Override
    public void setSummarySynced(int time, boolean success) {
        // Updates the section row whose time equals time exactly, with the same 2-or-0 status rule
        // and likewise without calling notifyChanged.
        SectionEntity day = QueryBuilder.select().from(SectionEntity.class).where(SectionTable.timeColumn.eq(time)).querySingle();
        if (day != null) {
            day.status = success ? 2 : 0;
            FlowManager.getModelAdapter(SectionEntity.class).save(day);
        }
    }

    @Override
    public void clear() {
        // Both deletes run before a single notification.
        QueryBuilder.delete(SectionEntity.class).execute();
        QueryBuilder.delete(SummaryEntity.class).execute();
        notifyChanged();
    }

    // Coalesces change notifications into a single post on the main thread.
    private void notifyChanged() {
        this.handler.removeCallbacks(this.notifyRunnable);
        this.handler.post(this.notifyRunnable);
    }

    @Override
    public Observable2<Long> getChangeNotifier() {
        return this.changes;
    }
}
