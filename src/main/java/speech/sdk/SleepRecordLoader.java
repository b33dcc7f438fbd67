/*
 * Loads the stored sleep record for one user off the main thread and publishes it through an
 * observable. onLoad posts the read to SleepDataManager's worker handler, and loadRecord posts the
 * result to the main handler before saveRecord sets it, so observers of records are updated on the
 * main thread.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import com.torsazo.sleep.data.pojo.SleepRecord;

import rx.subscriptions.CompositeSubscription;

public class SleepRecordLoader extends BasePresenter2 {
  private Observable2<SleepRecord> records = new ObservableValue<>();
  @NonNull private final String userId;

  public SleepRecordLoader(@NonNull String userId) {
    this.userId = userId;
  }

  public Observable2<SleepRecord> getRecords() {
    return records;
  }

  @Override protected void onLoad(CompositeSubscription subscription) {
    SleepDataManager.getInstance().getWorkerHandler().post(this::loadRecord);
  }

  private void loadRecord() {
    SleepRecord record = SleepDataManager.getInstance().getRecordStore().getRecord(userId);
    MainThread.getHandler().post(() -> saveRecord(record));
  }

  private void saveRecord(SleepRecord record) {
    records.setValue(record);
  }
}
