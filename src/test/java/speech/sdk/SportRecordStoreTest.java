/*
 * Tests DbSportRecordStore on an in-memory SQLite database. Each test builds fresh tables through
 * DaoMaster and a store for account u1. It then saves SportSessions made by session(): a record
 * plus one point per given distance. The results are read back through observeRecords, getPoints,
 * the sync flags and the deletion lists.
 */
package speech.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.torsazo.fitness.core.data.pojo.SportType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SportRecordStoreTest {
    private DbSportRecordStore store;

    @Before
    public void open() {
        // A null path opens an in-memory database, so every test starts from empty tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DaoMaster.createAllTables(db, false);
        store = DbSportRecordStore.create(new DaoMaster(db).newSession());
        store.setAccountId("u1");
    }

    private static SportSession session(String id, long start, long end, int... distances) {
        SportRecordModel m = new SportRecordModel(id);
        m.accountId = "u1";
        m.type = SportType.OutdoorRunning;
        m.startTime = start;
        m.endTime = end;
        PointList points = new PointList();
        for (int i = 0; i < distances.length; i++) {
            SportPoint p = new SportPoint();
            // Points are one second apart from start: with start 1000, the distances 10, 20 and 30
            // land at 1000, 2000 and 3000 ms.
            p.time = start + i * 1000L;
            p.distance = distances[i];
            points.addPoint(p);
        }
        return new SportSession(m, points);
    }

    @Test
    public void savedSessionIsObservedWithItsPoints() {
        // The collection is taken before the saves and checked after them, so it must reflect
        // later changes.
        Collection<SportRecordModel> records = store.observeRecords().getValue();
        store.save(session("a", 1000, 5000, 10, 20, 30));
        // An endTime of -1 leaves this session out of the observed records, although exists still
        // finds it.
        store.save(session("ongoing", 2000, -1, 5));

        assertEquals(1, records.size());
        SportRecordModel saved = records.iterator().next();
        assertEquals("a", saved.id);
        assertEquals(SportType.OutdoorRunning, saved.type);
        PointList points = store.getPoints("a");
        assertEquals(3, points.size());
        assertEquals(30, points.getPoints().get(2).distance);
        assertTrue(store.exists("ongoing"));
    }

    @Test
    public void pointsResentWithATimeAlreadyStoredAreMerged() {
        // Points at 1000 (10) and 2000 (20); the resent point at 2000 replaces 20 with 25, and
        // 3000 is new, which leaves three points.
        store.save(session("a", 1000, 5000, 10, 20));
        PointList more = new PointList();
        SportPoint repeat = new SportPoint();
        repeat.time = 2000;
        repeat.distance = 25;
        more.addPoint(repeat);
        SportPoint next = new SportPoint();
        next.time = 3000;
        next.distance = 40;
        more.addPoint(next);
        store.savePoints("a", more);

        List<SportPoint> points = store.getPoints("a").getPoints();
        assertEquals(3, points.size());
        int merged = 0;
        for (SportPoint p : points) {
            if (p.time == 2000) {
                merged = p.distance;
            }
        }
        assertEquals(25, merged);
    }

    @Test
    public void syncFlagsAndDeletionHideRecords() {
        Collection<SportRecordModel> records = store.observeRecords().getValue();
        store.save(session("a", 1000, 5000));
        store.save(session("b", 6000, 9000));

        // Flags are kept per name: setting main leaves peer unset, and listUnsyncedSessions for
        // main then returns only b.
        store.setFlag("main", "a", true);
        assertTrue(store.hasFlag("main", "a"));
        assertFalse(store.hasFlag("peer", "a"));
        List<SportSession> unsynced = store.listUnsyncedSessions("main");
        assertEquals(1, unsynced.size());
        assertEquals("b", unsynced.get(0).getRecord().id);

        // markDeleted hides b from the observed records yet lists its id; deleteRecord then
        // removes the record and its points, so getPoints gives null.
        store.markDeleted("b");
        assertEquals(1, records.size());
        assertEquals("b", store.listDeletedIds().get(0));
        store.deleteRecord("b");
        assertFalse(store.exists("b"));
        assertNull(store.getPoints("b"));
    }
}
