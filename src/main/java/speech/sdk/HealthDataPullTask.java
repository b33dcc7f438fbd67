/*
 * Pulls health data points from the cloud for each query and groups them into one HealthData
 * record per data type. syncBatch runs on the worker thread that SyncTask provides. It makes one
 * blocking pullDataSet call per DataQuery and appends the records that convertDataSet builds. The
 * first HTTP error or empty body throws ServerSyncException and drops everything collected for the
 * batch. Call setWwid before submitting, because its value is copied into every record produced.
 */
package speech.sdk;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.data.sync.net.ServerSyncException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit2.Response;

public class HealthDataPullTask extends SyncTask<DataQuery, HealthData> {
  /**
   * Stamped into each produced HealthData; stays null until setWwid is called.
   */
  private String wwid;

  public HealthDataPullTask(Looper looper) {
    super(looper);
  }

  public void setWwid(String wwid){
    this.wwid = wwid;
  }

  @Override
  protected List<HealthData> syncBatch(
      @NonNull CloudApiClient client,
      final String dataSourceName,
      @NonNull List<DataQuery> requests) throws Throwable {

    final List<HealthData> results = new ArrayList<>();

    for (DataQuery request : requests) {
      // The query's data type becomes the server key, so each pull returns only that one type.
      final String keyType = HealthKeys.dataTypeToKey(request.type);

      final Response<PullResponse> resp =
          client
              .create(CloudApi.class)
              .pullDataSet(
                  "derived:com.torsazo.fitness",
                  request.time_from,
                  request.time_to,
                  keyType)
              .execute();

      if (!resp.isSuccessful()) {
        throw new ServerSyncException(resp.message(), resp.code());
      }

      PullResponse data = resp.body();
      // A successful HTTP status with no body or no data_set still counts as a failure, reported
      // with the HTTP message and code.
      if ((data == null) || (data.data_set == null)) {
        throw new ServerSyncException(resp.message(), resp.code());
      }

      results.addAll(convertDataSet(data.data_set, wwid));
    }

    return results;
  }

  private static List<HealthData> convertDataSet(DataSet dataSet, String wwid) {
    // A TreeMap keyed by DataType returns the records in DataType's natural order, not in the
    // order the server sent the points.
    final Map<DataType, HealthData> dataMap = new TreeMap<>();

    for (DataSet.Point point : dataSet.points) {
      final DataType dataType = HealthKeys.keyToDataType(point.data_type);

      HealthData healthData = dataMap.get(dataType);
      if (healthData == null) {
        healthData = new HealthData();
        healthData.wwid = wwid;
        healthData.type = dataType.typeCode;
        healthData.points = new ArrayList<>();

        dataMap.put(dataType, healthData);
      }

      final HealthDataPoint p = new HealthDataPoint();
      p.time_from = point.start_time_millis;
      p.time_to = point.end_time_millis;

      // A non-empty string_val wins; next comes a non-null, non-zero fp_val; otherwise int_val is
      // used. For example, fp_val 0.0 with int_val 72 gives "72".
      if (!TextUtils.isEmpty(point.string_val)) {
        p.values = point.string_val;
      } else {
        if ((point.fp_val != null) && (point.fp_val != 0)) {
          p.values = String.valueOf(point.fp_val);
        } else {
          p.values = String.valueOf(point.int_val);
        }
      }

      healthData.points.add(p);

      // A time of 0 means unset, so the first point sets the range and later points widen it. For
      // example, points 10–20 and 5–15 give 5–20.
      if ((healthData.time_from == 0) || (p.time_from < healthData.time_from)) {
        healthData.time_from = p.time_from;
      }

      if ((healthData.time_to == 0) || (p.time_to > healthData.time_to)) {
        healthData.time_to = p.time_to;
      }
    }

    return new ArrayList<>(dataMap.values());
  }
}
