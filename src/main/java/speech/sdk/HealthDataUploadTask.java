/*
 * Uploads a batch of HealthData records as one flattened data set in a single push call. syncBatch
 * builds one DataSet tagged with dataSourceName and adds every record's points to it through
 * appendPoints. It also prepares one HealthDataResult per record before sending. If the server
 * reports success, those prepared results are returned. If it reports repeated data, the entries
 * the server lists are returned instead. Any other outcome throws ServerSyncException.
 */
package speech.sdk;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.torsazo.health.common.data.sync.net.ServerSyncException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class HealthDataUploadTask extends SyncTask<HealthData, HealthDataResult>{

  public HealthDataUploadTask(@NonNull Looper looper) {
    super(looper);
  }

  @Override protected List<HealthDataResult> syncBatch(
      @NonNull CloudApiClient client,
      String dataSourceName,
      @NonNull List<HealthData> requests) throws Throwable {

    // A result is built for every request up front, even one with no points, but the list is
    // returned only if the server accepts the push.
    final List<HealthDataResult> result = new ArrayList<>(requests.size());
    DataSet dataSet = new DataSet();

    dataSet.data_source_name = dataSourceName;
    dataSet.points = new ArrayList<>();

    for (HealthData healthData : requests) {
      // appendPoints adds to the same DataSet and returns it; a record with null or empty points
      // adds nothing.
      dataSet = appendPoints(dataSet, healthData);

      final HealthDataResult healthDataResult = HealthDataResult.fromData(healthData);
      result.add(healthDataResult);
    }

    final PushRequest dt = new PushRequest();
    dt.data_set = dataSet;

    final Response<PushResponse> resp =
        client
            .create(CloudApi.class)
            .pushDataSet(dataSourceName, dt)
            .execute();

    if (!resp.isSuccessful()) {
      throw new ServerSyncException(resp.message(), resp.code());
    }

    final PushResponse body = resp.body();
    // err_code 0 returns the prepared results. The code handled next returns the server's list.
    // Any other non-null body throws with its own err_msg and err_code, and a null body throws
    // with the HTTP message and code.
    if ((body != null) && (body.err_code == 0)) {
      return result;
    } else if ((body != null) && (body.err_code == 400102)) {
      // Return the entries the server reported as repeated
      final List<HealthDataResult> error;

      if (body.repeatDatas != null) {
        error = new ArrayList<>(body.repeatDatas.size());
        for (RepeatedData repeated : body.repeatDatas) {
          final HealthDataResult err = new HealthDataResult();
          // Each repeated entry becomes a result with only its type and time range set; the type
          // is mapped back from the server key.
          err.type = HealthKeys.keyToDataType(repeated.dataType).typeCode;
          err.time_from = repeated.startTimeInMs;
          err.time_to = repeated.endTimeInMs;

          error.add(err);
        }
      } else {
        // A repeated-data response without a list gives an empty result, not an error.
        error = Collections.emptyList();
      }

      return error;
    } else if (body != null) {
      throw new ServerSyncException(body.err_msg, body.err_code);
    }

    throw new ServerSyncException(resp.message(), resp.code());
  }

  private DataSet appendPoints(DataSet dataSet, HealthData healthData) {
    if ((healthData.points == null) || healthData.points.isEmpty()) {
      return dataSet;
    }

    for (HealthDataPoint point : healthData.points) {
      final DataSet.Point pt = new DataSet.Point();

      // Each point carries its record's type key. Its values string always goes into string_val,
      // even when it holds a number.
      pt.data_type = HealthKeys.dataTypeToKey(healthData.type);
      pt.start_time_millis = point.time_from;
      pt.end_time_millis = point.time_to;
      pt.string_val = point.values;

      dataSet.points.add(pt);

      // Update min/max
      if ((dataSet.min_start_time_ms == 0) || (pt.start_time_millis < dataSet.min_start_time_ms)) {
        // The same DataSet collects points from every record, so this range covers the whole
        // batch, not a single record.
        dataSet.min_start_time_ms = pt.start_time_millis;
      }

      if ((dataSet.max_end_time_ms == 0) || (pt.end_time_millis > dataSet.max_end_time_ms)) {
        dataSet.max_end_time_ms = pt.end_time_millis;
      }
    }

    return dataSet;
  }
}
