/*
 * Pulls sport sessions from the cloud with one blocking querySessions call per SessionQuery,
 * filtered by the query's activity key. Each returned item is converted into a SportSession
 * stamped with the wwid from setWwid. The first HTTP error, or a response without data_sessions,
 * throws ServerSyncException and drops the sessions collected so far.
 */
package speech.sdk;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.torsazo.health.common.data.pojo.ActivityType;
import com.torsazo.health.common.data.sync.net.ServerSyncException;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class SportSessionPullTask extends SyncTask<SessionQuery, SportSession> {
  private String wwid;

  public SportSessionPullTask(@NonNull Looper looper) {
    super(looper);
  }

  public void setWwid(String wwid){
    this.wwid = wwid;
  }


  @Override protected List<SportSession> syncBatch(
      @NonNull CloudApiClient client,
      String dataSourceName,
      @NonNull List<SessionQuery> requests) throws Throwable {

    final List<SportSession> sessions = new ArrayList<>();

    for (SessionQuery request : requests) {
      // The requested activity is mapped to its server key, so each query returns only that
      // activity.
      final String keyType = HealthKeys.activityTypeToKey(request.activity);
      final Response<SessionResponse> resp =
          client
              .create(SessionApi.class)
              .querySessions(
                  "derived:com.torsazo.fitness", request.time_from, request.time_to, keyType)
              .execute();

      if (!resp.isSuccessful()) {
        throw new ServerSyncException(resp.message(), resp.code());
      }

      SessionResponse data = resp.body();
      // A successful HTTP status with no body or no session list still counts as a failure.
      if ((data == null) || (data.data_sessions == null)) {
        throw new ServerSyncException(resp.message(), resp.code());
      }

      sessions.addAll(convertSessions(data.data_sessions, wwid));
    }

    return sessions;
  }

  private static List<SportSession> convertSessions(List<SessionItem> sessions, final String wwid) {
    List<SportSession> sportSessions = new ArrayList<>();
    for (SessionItem item : sessions) {
      // The server's key is mapped back to an ActivityType, and its typeCode is what gets stored.
      final ActivityType aType = HealthKeys.keyToActivityType(item.activity_type);

      final SportSession sportSession = new SportSession();
      sportSession.wwid = wwid;
      sportSession.activity = aType.typeCode;
      // The id, start and end are copied unchanged, giving one SportSession per item in server
      // order with no merging.
      sportSession.sid = item.session_id;
      sportSession.time_from = item.start_time_ms;
      sportSession.time_to = item.end_time_ms;

      sportSessions.add(sportSession);
    }

    return sportSessions;
  }
}
