/*
 * Keeps sport records and their track points in a database, and exposes the current account's
 * finished records as an observable sorted set. Record rows go through the record DAO; points go
 * through a SportPointStore built for each record; SportDbMapper converts between rows and models.
 * Once observeRecords has been called, each write also updates the cached set and notifies
 * observers. Inside a transaction that notification is held until endTransaction. Sync state is a
 * bit mask on each record, with one bit per sync target.
 */
package speech.sdk;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.fitness.core.data.db.gen.DbSportPointDao;
import com.torsazo.fitness.core.data.db.gen.DbSportRecordDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DbSportRecordStore implements SportRecordStore {

  private final DaoProvider daoProvider;
  private final DbSportRecordDao recordDao;
  private final DbSportPointDao pointDao;

  private DbSportRecordStore(DaoProvider provider) {
    this.daoProvider = provider;
    this.recordDao = provider.getRecordDao();
    this.pointDao = provider.getPointDao();
  }

  public static DbSportRecordStore create(DaoProvider provider) {
    return new DbSportRecordStore(provider);
  }

  /**
   * Builds a new store on each call, so nothing cached in one SportPointStore carries over to the
   * next. The record must already have its row id, because points are matched by it.
   */
  public SportPointStore pointStoreFor(DbSportRecord r) {
    return new SportPointStore(r, pointDao);
  }

  private String accountId;

  @Override
  public void setAccountId(String accountId) {
    // TextUtils.equals treats two nulls as equal, so setting the same id again, or null twice,
    // skips the reload.
    if (TextUtils.equals(this.accountId, accountId)) { return; }
    this.accountId = accountId;

    // Only when observed, the cached set is rebuilt from the new account's rows and pushed to
    // observers at once, even inside a transaction.
    if (this.observable != null) {
      this.records.clear();
      this.records.addAll(loadAllRecords());
      this.observable.setValue(this.records);
    }
  }

  @Override
  public List<SportSession> listUnsyncedSessions(String type) {
    int flag = SportDbMapper.typeToCode(type);

    // Synced != 3 drops rows with both the main (1) and peer (2) bits set. The account filter uses
    // IS NULL when no account is set. EndTime > 0 keeps only finished sessions.
    List<DbSportRecord> rs = recordDao.queryBuilder().where(
        DbSportRecordDao.Properties.Synced.notEq(3),
        this.accountId == null ?
            DbSportRecordDao.Properties.AccountId.isNull() :
            DbSportRecordDao.Properties.AccountId.eq(this.accountId),
        DbSportRecordDao.Properties.EndTime.gt(0L),
        DbSportRecordDao.Properties.Deleted.eq(false)).
        build().list();

    List<SportSession> data = new ArrayList<>(rs.size());
    for (DbSportRecord r : rs) {
      // Example: for type "peer" the flag is 2, so a row with synced 2 is skipped and one with
      // synced 1 is kept. For an unknown type the flag is 0 and no row is skipped here.
      if ((r.getSynced() & flag) != 0) { continue; }

      SportRecordModel m = SportDbMapper.toRecordModel(r);
      // Every returned session loads all of its points, so the cost grows with the number of
      // unsynced records.
      PointList ps = pointStoreFor(r).loadPoints();

      data.add(new SportSession(m, ps));
    }
    return data;
  }

  @Override
  public boolean exists(String hash) { return findRecord(hash) != null; }

  @Override
  public void save(SportSession session) {
    SportRecordModel m = session.getRecord();
    DbSportRecord r = SportDbMapper.toDbRecord(m);

    // The record is inserted before its points because the points are stored under r.getId().
    recordDao.insert(r);
    pointStoreFor(r).savePoints(session.getPoints());

    // Only complete and valid sessions enter the observed set; other sessions are stored but not
    // shown.
    if (this.observable != null && session.isComplete() && session.isValid()) {
      records.add(m);
      refreshOrDefer();
    }
  }

  @Override
  public List<String> listDeletedIds() {
    List<DbSportRecord> rs = recordDao.queryBuilder().where(
        DbSportRecordDao.Properties.Deleted.eq(true)).
        build().list();
    List<String> ids = new ArrayList<>(rs.size());
    for (DbSportRecord r : rs) {
      ids.add(r.getHash());
    }
    return ids;
  }

  @Override
  public void markDeleted(String hash) {
    // The row stays in the table with Deleted set, so listDeletedIds can still report it, while
    // queries that filter on Deleted = false no longer return it.
    DbSportRecord r = findRecord(hash);
    if (r != null) {
      r.setDeleted(true);
      recordDao.update(r);

      if (this.observable != null) {
        SportRecordModel m = SportDbMapper.toRecordModel(r);
        // TreeSet removal finds the entry through SportRecordModel.COMPARATOR.
        records.remove(m);
        refreshOrDefer();
      }
    }
  }

  @Override
  public boolean hasFlag(String type, String hash) {
    DbSportRecord r = findRecord(hash);
    return r != null && (SportDbMapper.typeToCode(type) & r.getSynced()) != 0;
  }

  @Override
  public void setFlag(String type, String hash, boolean flag) {
    DbSportRecord r = findRecord(hash);
    if (r != null) {
      int flags = SportDbMapper.typeToCode(type);
      // Example: synced 1 with type "peer" and flag true gives 3; then type "main" with flag false
      // gives 2.
      r.setSynced(flag ? SportDbMapper.addFlags(r.getSynced(), flags) : SportDbMapper.removeFlags(r.getSynced(), flags));
      recordDao.update(r);

      if (this.observable != null && !r.getDeleted()) {
        SportRecordModel m = SportDbMapper.toRecordModel(r);
        // Removing and then adding replaces the cached entry with a model carrying the new flags.
        // Soft-deleted rows are kept out of the set.
        records.remove(m);
        records.add(m);
        refreshOrDefer();
      }
    }
  }

  @Override
  public void deleteAll() {
    // Removes every record and point row for all accounts, not only the current one.
    recordDao.deleteAll();
    pointDao.deleteAll();
  }

  @Override
  public void deleteRecord(String hash) {
    DbSportRecord r = findRecord(hash);
    if (r != null) {
      // Points are cleared first, while r still identifies them by its row id.
      pointStoreFor(r).clearPoints();
      recordDao.delete(r);

      if (this.observable != null) {
        SportRecordModel m = SportDbMapper.toRecordModel(r);
        records.remove(m);
        refreshOrDefer();
      }
    }
  }

  @Override
  public void clearPoints(String hash) {
    DbSportRecord r = findRecord(hash);
    if (r != null) {
      pointStoreFor(r).clearPoints();
    }
  }

  @Override
  public void beginTransaction() {
    daoProvider.getDatabase().beginTransaction();
  }

  @Override
  public void endTransaction() {
    // Every transaction ended here is marked successful, so its changes are committed. One refresh
    // then covers all writes made inside it.
    daoProvider.getDatabase().setTransactionSuccessful();
    daoProvider.getDatabase().endTransaction();
    if (this.pendingNotify) {
      this.pendingNotify = false;
      refresh();
    }
  }

  public boolean inTransaction() {
    return daoProvider.getDatabase().inTransaction();
  }

  @Override
  public List<SportRecordModel> listRecords(@Nullable Date since0, @Nullable Date since1, int limit) {
    // since0 is the exclusive upper bound on StartTime (default now) and since1 the inclusive
    // lower bound (default 0). Example: a limit of -1 becomes unlimited; a limit of 0, or a lower
    // bound after the upper one, returns an empty list without a query.
    long upperTime = since0 == null ? System.currentTimeMillis() : since0.getTime();
    long lowerTime = since1 == null ? 0L : since1.getTime();
    if (limit < 0) {
      limit = Integer.MAX_VALUE;
    }
    if (limit == 0 || lowerTime > upperTime) {
      return Collections.emptyList();
    }

    List<DbSportRecord> rs = recordDao.queryBuilder().where(
        DbSportRecordDao.Properties.Deleted.eq(false),
        this.accountId == null ?
            DbSportRecordDao.Properties.AccountId.isNull() :
            DbSportRecordDao.Properties.AccountId.eq(this.accountId),
        DbSportRecordDao.Properties.EndTime.gt(0L),
        DbSportRecordDao.Properties.StartTime.lt(upperTime),
        DbSportRecordDao.Properties.StartTime.ge(lowerTime)).
        limit(limit).
        build().list();

    List<SportRecordModel> data = new ArrayList<>(rs.size());
    for (DbSportRecord r : rs) {
      data.add(SportDbMapper.toRecordModel(r));
    }
    return data;
  }

  @Override
  public PointList getPoints(String hash) {
    DbSportRecord r = findRecord(hash);
    return r == null ? null : pointStoreFor(r).loadPoints();
  }

  @Override
  public void savePoints(String hash, PointList points) {
    DbSportRecord r = findRecord(hash);
    if (r != null) {
      pointStoreFor(r).savePoints(points);
    }
  }

  @Override
  public void update(SportSession session) {
    SportRecordModel m = session.getRecord();
    // Only an existing record that is not soft-deleted is changed; a session for an unknown hash
    // is ignored here.
    if (m == null) { return; }

    DbSportRecord r = findRecord(m.id);
    if (r == null || r.getDeleted()) { return; }

    // mergeRecord writes the model's fields into the loaded entity and keeps its row id, so update
    // rewrites the same row.
    r = SportDbMapper.mergeRecord(r, m);
    recordDao.update(r);
    pointStoreFor(r).savePoints(session.getPoints());

    if (this.observable != null && session.isComplete() && session.isValid()) {
      records.remove(m);
      records.add(m);
      refreshOrDefer();
    }
  }

  /**
   * Null until observeRecords is first called; while it is null, writes skip all cache upkeep.
   */
  private DataObservable<Collection<SportRecordModel>> observable;
  /**
   * Sorted by SportRecordModel.COMPARATOR, which also decides which entry remove matches.
   */
  private final Set<SportRecordModel> records = new TreeSet<>(SportRecordModel.COMPARATOR);
  /**
   * Set when a change happens inside a transaction; endTransaction clears it and refreshes once.
   */
  private boolean pendingNotify = false;

  @Override
  public DataObservable<Collection<SportRecordModel>> observeRecords() {
    if (this.observable == null) {
      this.observable = new ObservableValue<>();
      this.records.clear();
      this.records.addAll(loadAllRecords());
      this.observable.setValue(records);
    }
    return this.observable;
  }

  @Override
  public void refresh() {
    if (this.observable != null) {
      // Pushes the cached set again, so observers receive its current contents.
      this.observable.setValue(records);
    }
  }

  // Inside a transaction the notification waits until endTransaction().
  private void refreshOrDefer() {
    if (!inTransaction()) {
      refresh();
    } else {
      pendingNotify = true;
    }
  }

  /**
   * Unlike listRecords, this also requires StartTime > 0 and applies no limit or time window.
   */
  private List<SportRecordModel> loadAllRecords() {
    List<DbSportRecord> rs = recordDao.queryBuilder().where(
        DbSportRecordDao.Properties.Deleted.eq(false),
        this.accountId == null ?
            DbSportRecordDao.Properties.AccountId.isNull() :
            DbSportRecordDao.Properties.AccountId.eq(this.accountId),
        DbSportRecordDao.Properties.StartTime.gt(0L),
        DbSportRecordDao.Properties.EndTime.gt(0L)).
        build().list();

    List<SportRecordModel> data = new ArrayList<>(rs.size());
    for (DbSportRecord r : rs) {
      data.add(SportDbMapper.toRecordModel(r));
    }
    return data;
  }

  @Nullable
  private DbSportRecord findRecord(@Nullable String hash) {
    if (hash == null) { return null; }

    // unique() returns null when no row has this hash.
    return recordDao.queryBuilder().where(
        DbSportRecordDao.Properties.Hash.eq(hash)).
        build().unique();
  }
}
