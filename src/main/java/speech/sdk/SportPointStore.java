/*
 * Reads and writes the track points of one record, keyed by that record's row id. SportPointStore
 * splits a PointList into points to upsert and points to append, and passes both to a lazily
 * created SessionPointDao, which runs the queries. The record passed in must already be stored,
 * since every query uses its id.
 */
package speech.sdk;

import com.torsazo.fitness.core.data.db.gen.DbSportPointDao;

import java.util.ArrayList;
import java.util.List;

public class SportPointStore {

  private final DbSportRecord session;
  private final DbSportPointDao pointDao;

  SportPointStore(DbSportRecord session, DbSportPointDao dao) {
    this.session = session;
    this.pointDao = dao;
  }

  // Points to merge are upserted one by one; the others are inserted in bulk.
  public void savePoints(PointList points) {
    if (points == null) { return; }

    // Each point to merge costs a query plus a write; the bulk points are inserted with no
    // duplicate check.
    List<SportPoint> single = points.getPointsToMerge();
    if (!single.isEmpty()) {
      for (SportPoint p : single) {
        obtainSessionDao(this.session, this.pointDao).savePoint(p);
      }
    }

    List<SportPoint> multi = points.getPointsToInsert();
    if (!multi.isEmpty()) {
      obtainSessionDao(this.session, this.pointDao).saveAll(multi);
    }
  }

  public void clearPoints() {
    obtainSessionDao(this.session, this.pointDao).deleteAll();
  }

  public PointList loadPoints() {
    List<SportPoint> points = obtainSessionDao(this.session, this.pointDao).loadAll();
    return new PointList(points);
  }

  private SessionPointDao sessionDao;

  /**
   * The arguments are used only on the first call; later calls return the cached instance.
   */
  private SessionPointDao obtainSessionDao(DbSportRecord session, DbSportPointDao pointDao) {
    if (this.sessionDao == null) {
      this.sessionDao = new SessionPointDao(pointDao, session);
    }
    return this.sessionDao;
  }

  static class SessionPointDao {

    private final DbSportPointDao dao;
    private final DbSportRecord session;

    private SessionPointDao(DbSportPointDao dao, DbSportRecord session) {
      this.dao = dao;
      this.session = session;
    }

    public List<SportPoint> loadAll() {
      // Throws NullPointerException when the store has no record.
      if (session == null) { throw new NullPointerException("Sport session id can't be null"); }

      List<DbSportPoint> points = dao.queryBuilder().where(DbSportPointDao.Properties.RecordId.eq(session.getId())).list();

      List<SportPoint> result = new ArrayList<>();
      for (DbSportPoint p : points) {
        result.add(SportDbMapper.toPointModel(p));
      }
      return result;
    }

    // Keeps only the last stored point with the same time and merges the new values into it.
    public DbSportPoint savePoint(SportPoint point) {
      // Matches on both time and record id, so points of other records that share this time are
      // left alone.
      List<DbSportPoint> points = dao.queryBuilder().
          where(DbSportPointDao.Properties.Time.eq(point.time),
          DbSportPointDao.Properties.RecordId.eq(session.getId())).
          list();

      DbSportPoint s = null;
      if (points != null && !points.isEmpty()) {
        if (points.size() > 1) {
          // Example: three rows share this time. The last one in the query result is kept, the
          // other two are deleted, and the new values are merged into the one kept.
          s = points.get(points.size() - 1);
          for (DbSportPoint tr : points) {
            if (tr != s) { dao.delete(tr); }
          }
        } else {
          s = points.get(0);
        }
      }

      DbSportPoint output;
      if (s != null) {
        output = SportDbMapper.mergePoint(s, point);
        dao.update(output);
      } else {
        output = SportDbMapper.toDbPoint(session, point);
        dao.insert(output);
      }
      return output;
    }

    public void saveAll(List<SportPoint> points) {
      if (session == null) { throw new NullPointerException("Sport session id can't be null"); }

      for (SportPoint point : points) {
        // Each point is a separate insert; no existing row is matched or replaced.
        dao.insert(SportDbMapper.toDbPoint(session, point));
      }
    }

    public void deleteAll() {
      if (session == null) { throw new NullPointerException("Sport session id can't be null"); }

      // A bulk delete by record id; entities already loaded stay attached to the DAO session.
      dao.queryBuilder().where(DbSportPointDao.Properties.RecordId.eq(session.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
    }
  }
}
