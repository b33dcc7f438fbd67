/*
 * Defines storage for sport records and their points, addressed by record hash, with per-target
 * sync flags, soft deletion, an observable record list and explicit transactions;
 * DbSportRecordStore implements it over a database.
 */
package speech.sdk;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface SportRecordStore {

  void setAccountId(String accountId);

  boolean exists(String hash);

  boolean hasFlag(String type, String hash);

  void setFlag(String type, String hash, boolean bit);

  List<SportSession> listUnsyncedSessions(String type);

  List<SportRecordModel> listRecords(@Nullable Date start, @Nullable Date end, int limit);

  DataObservable<Collection<SportRecordModel>> observeRecords();

  PointList getPoints(String hash);

  void savePoints(String hash, PointList points);

  void clearPoints(String hash);

  List<String> listDeletedIds();

  void save(SportSession session);

  void update(SportSession session);

  void markDeleted(String hash);

  void deleteRecord(String hash);

  void deleteAll();

  void refresh();

  /**
   * Calls between beginTransaction and endTransaction form one transaction, and in
   * DbSportRecordStore their observer notification waits for the end.
   */
  void beginTransaction();

  void endTransaction();
}
