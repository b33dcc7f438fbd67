/*
 * Checks DbHealthDataStore's per-day records. Each test starts from a cleared store and builds
 * samples whose timestamps are seconds relative to day, today's start, while the day queries take
 * milliseconds. Summaries are merged into one per day, sections are kept by their exact time, and
 * both kinds carry a synced flag.
 */
package speech.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HealthStoreTest {
    private final DbHealthDataStore store = new DbHealthDataStore();
    /**
     * Seconds since the epoch passed through DateUtils.getDayStart; the asserts treat the result
     * as the day's first second, so day - 600 and day - 1800 fall on yesterday.
     */
    private final int day = DateUtils.getDayStart((int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

    @Before
    public void empty() {
        // Cleared before each test, so rows left by another test cannot change the counts.
        store.clear();
    }

    private static DistanceSample2 summary(int time, int distance, float calorie) {
        DistanceSample2 s = new DistanceSample2();
        s.timestamp = time;
        s.distance = distance;
        s.calorie = calorie;
        return s;
    }

    private static StepSample section(int time, int steps, int exercise) {
        StepSample s = new StepSample();
        s.timestamp = time;
        s.steps = steps;
        s.exerciseMinutes = exercise;
        return s;
    }

    @Test
    public void oneSummaryPerDayKeepsTheLargerTotals() {
        store.saveSummary(summary(day + 3600, 900, 40f), true);
        store.saveSummary(summary(day + 7200, 700, 55f), false);
        store.saveSummary(summary(day - 600, 100, 5f), true);

        // Two summaries today merge into one: the later timestamp (day + 7200), the larger
        // distance (900 over 700) and the larger calorie (55 over 40); yesterday's summary is left
        // out.
        DistanceSample2 today = store.getSummaryForDay(TimeUnit.SECONDS.toMillis(day + 60));
        assertEquals(day + 7200, today.timestamp);
        assertEquals(900, today.distance);
        assertEquals(55f, today.calorie, 0f);
        // Only today's merged summary is unsynced: yesterday's was saved synced, and today's
        // latest save passed false.
        assertEquals(1, store.getUnsyncedSummaries().size());

        store.setSectionSynced(day + 10, true); // marks the summary of that day
        assertFalse(store.hasUnsyncedSummaries());
    }

    @Test
    public void sectionsAreKeyedByTimeAndSyncedOneByOne() {
        store.saveSection(section(day + 1800, 300, 2), false);
        // Same time as the section above, so it replaces it; only 450 steps and 5 minutes appear
        // below.
        store.saveSection(section(day + 1800, 450, 5), false);
        store.saveSection(section(day + 3600, 80, 0), false);
        store.saveSection(section(day - 1800, 999, 9), true);

        // Yesterday's section is absent from today's list.
        assertEquals("[" + (day + 1800) + ": {step: 450, exercise 5}, " + (day + 3600)
                        + ": {step: 80, exercise 0}]",
                store.getSectionsForDay(TimeUnit.SECONDS.toMillis(day)).toString());
        store.setSummarySynced(day + 1800, true); // marks the section at exactly that time
        // Only the section at day + 1800 was marked; day + 3600 stays unsynced, and yesterday's
        // was saved synced, which leaves one.
        assertEquals(1, store.getUnsyncedSections().size());
        assertTrue(store.hasUnsyncedSections());
    }
}
