/*
 * Upgrades the fitness database to version 1012 by creating its tables and copying usable
 * sessions, with their points, out of the separate sport database. migrate runs migratePrevious,
 * then migrateRecords walks the sessions oldest first, and migrateRecord turns each one into a
 * RECORD row plus a filtered point list. savePointsFailed is shared by these calls: one failed
 * point save keeps the old sport tables from being dropped. With fromVersion 1 and no next
 * migration, it is the first step of the version chain.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.torsazo.health.companion.sport.data.db.v2.DbSportPointDao;
import com.torsazo.health.companion.sport.data.db.v2.DbSportSessionDao;

import java.util.List;

public class Migration1012 extends BaseMigration{

    private Context context;
    /**
     * Set by any failed point save and never reset during a run.
     */
    private boolean savePointsFailed;

    public Migration1012() {}

    public Migration1012(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public int migrate(@NonNull SQLiteDatabase db, int oldVersion) {
        migratePrevious(db, oldVersion);

        // The true flag creates each table only where it does not exist yet.
        DaoMaster.createAllTables(db, true);

        // Copy sessions and points from the old sport database, then drop its tables, unless some
        // points could not be saved
        SQLiteDatabase sportDb = SportDatabaseProvider.openWritableDatabase(context);
        SportPointDb dao = SportDatabaseProvider.createDao(sportDb);
        DaoProvider daoProvider = FitnessDatabaseProvider.createDao(db);
        migrateRecords(dao, daoProvider);

        if (!savePointsFailed) {
            DbSportSessionDao.dropTable(sportDb, true);
            DbSportPointDao.dropTable(sportDb, true);
        }

        return toVersion();
    }

    /**
     * Skips sessions with the invalidated-account marker or an empty sportId; an empty query
     * result migrates nothing.
     */
    private void migrateRecords(SportPointDb sportPointDb, DaoProvider daoProvider) {
        Log.d("fit.db.migration", "start migrate record db from 1011 to 1012");
        List<SportSessionRow> records = sportPointDb.getSessionDao().queryBuilder()
            .where(DbSportSessionDao.Properties.Account
                .notEq("__invalidate_account__"),
                DbSportSessionDao.Properties.SportId.notEq(""))
            .orderAsc(DbSportSessionDao.Properties.Timestamp)
            .list();

        for (SportSessionRow session : records) {
            migrateRecord(sportPointDb, daoProvider, session);
        }
        Log.d("fit.db.migration", "end migrate record db");
    }

    private void migrateRecord(SportPointDb sportPointDb, DaoProvider daoProvider, SportSessionRow sportSession) {
        // The record is stored before its points are read, so the point store below is built for a
        // stored record.
        DbSportRecord toSave = toRecordRow(sportSession);
        daoProvider.getRecordDao().insert(toSave);

        String sportId = sportSession.sportId;

        List<SportPointRow> points =
            sportPointDb.getPointDao().queryBuilder().where(
                DbSportPointDao.Properties.SportId.eq(sportId))
                .orderAsc(DbSportPointDao.Properties.Timestamp)
                .list();

        List<Pair<Long, Long>> pauseRanges = sportSession.pauseRanges;

        PointList pointList = new PointList();
        for (SportPointRow point : points) {
            SportPoint source = toPointData(point);
            SportPoint sportPoint = PointFilter.normalize(
                source,
                point.timestamp,
                toSave.getStartTime(),
                toSave.getEndTime(),
                pauseRanges
            );
            // A point is kept only when normalize, given the record's start, end and pause ranges,
            // returns non-null and isValid accepts its normalized time, so pointList can end up
            // empty.
            if (sportPoint != null
                && PointFilter.isValid(sportPoint.time, point.timestamp, toSave.getStartTime(), pauseRanges)){
                pointList.addPoint(sportPoint);
            }
        }

        // A session with no surviving points keeps its record row but writes nothing to the point
        // store.
        if (pointList.size() > 0) {
            // When a transaction is already open, as inside an open helper's onUpgrade, this code
            // neither begins, commits nor ends one and leaves that to the outer transaction.
            boolean inTransaction = daoProvider.getDatabase().inTransaction();
            try {
                if (!inTransaction) daoProvider.getDatabase().beginTransaction();
                SportPointStore sportPointStore = DbSportRecordStore.create(daoProvider)
                    .pointStoreFor(toSave);
                sportPointStore.savePoints(pointList);
                if (!inTransaction) daoProvider.getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                // Exceptions are logged and flagged rather than rethrown, so later sessions still
                // migrate; in its own transaction, ending without setTransactionSuccessful rolls
                // back this session's points.
                Log.e("fit.db.migration", "Error when save points", e);
                savePointsFailed = true;
            } finally {
                if (!inTransaction) daoProvider.getDatabase().endTransaction();
            }
        }

        Log.d("fit.db.migration", "migrated record " + sportId + ", for " + pointList.size() + " points");
    }

    @NonNull
    private DbSportRecord toRecordRow(SportSessionRow sportSession) {
        DbSportRecord toSave = new DbSportRecord();

        // The record table keys a record by its hash; it has no state, speed, source or
        // locations column.
        toSave.setHash(sportSession.sportId);

        toSave.setType(sportSession.type);
        toSave.setStartTime(sportSession.startTime);
        toSave.setEndTime(sportSession.endTime);
        toSave.setDuration(sportSession.duration);
        toSave.setCalorie((float)sportSession.calories);
        toSave.setHeart((int)sportSession.heartRate);
        toSave.setStep((int)sportSession.steps);
        toSave.setSynced(sportSession.synced);
        toSave.setDistance((int) sportSession.distance);
        toSave.setAccountId(sportSession.account);

        return toSave;
    }

    @NonNull
    private SportPoint toPointData(SportPointRow point) {
        SportPoint sportPoint = new SportPoint();
        sportPoint.time = point.timestamp;
        sportPoint.heart = (int) point.heartRate;
        sportPoint.speed = (float) point.speed;
        sportPoint.step = (int) point.steps;
        sportPoint.calorie = (int) point.calories;

        // The point table keeps no altitude.
        sportPoint.location = new PointExtras();
        sportPoint.location.longitude = point.longitude;
        sportPoint.location.latitude = point.latitude;
        return sportPoint;
    }

    @Override
    public int fromVersion() {
        return 1;
    }

    public int toVersion() {
        return 1012;
    }

    @Nullable
    @Override
    public Migration getNextMigration() {
        return null;
    }
}
