/*
 * Reads heart-rate rows between start and end through the data accessor and turns each into a
 * HeartRateSample. Each sample holds the row's timestamp and the rate extracted by
 * HeartRateEntity.getHeartRate, in query order.
 */
package speech.sdk;

import com.torsazo.health.common.data.db.DbSyncAccessor;
import com.torsazo.health.common.data.pojo.ActivityType;
import com.torsazo.health.common.data.pojo.DataType;

import java.util.ArrayList;
import java.util.List;

public class HeartRateReader {

  private DbSyncAccessor<DataType, HeartRateEntity> dataAccessor;
  private DbSyncAccessor<ActivityType, ActivityEntity> activityAccessor;

  private String label = "";
  private boolean stopped = false;

  public HeartRateReader(SourceDbHelper dataHelper, ActivityDbHelper activityHelper) {
    dataAccessor = dataHelper;
    activityAccessor = activityHelper;
  }

  public HeartRateReader() {
    // The no-arg form builds its own database helpers.
    this(new SourceDbHelper(), new ActivityDbHelper());
  }

  public void stop() {
    stopped = true;
  }

  public List<HeartRateSample> loadHeartRates(long start, long end) {
    final List<HeartRateEntity> list = dataAccessor.query(DataType.HeartRate, start, end);
    final List<HeartRateSample> result = new ArrayList<>(list.size());
    for (HeartRateEntity entity : list) {
      result.add(new HeartRateSample(entity.timestamp, HeartRateEntity.getHeartRate(entity)));
    }
    return result;
  }

}
