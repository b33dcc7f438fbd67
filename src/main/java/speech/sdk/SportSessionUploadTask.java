/*
 * Pushes a batch of SportSession records to the cloud in one pushSessions call and returns the
 * ones the server took. Each session becomes a SessionItem tagged with dataSourceName. Its
 * SportSessionResult is stored by session id, so the id lists in the response can be mapped back
 * to results. Both accepted and repeated ids count as done; if neither list names any session, the
 * call throws ServerSyncException.
 */
package speech.sdk;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.torsazo.health.common.data.sync.net.ServerSyncException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SportSessionUploadTask extends SyncTask<SportSession, SportSessionResult> {
  public SportSessionUploadTask(@NonNull Looper looper) {
    super(looper);
  }

  @Override
  protected List<SportSessionResult> syncBatch(@NonNull CloudApiClient client, String dataSourceName, @NonNull List<SportSession> requests) throws Throwable {
    // Keyed by sid, so if two sessions in a batch share a sid, only the last one's result is kept.
    final Map<String,SportSessionResult> sessionMap = new HashMap<>(requests.size());
    final SessionPushRequest data = new SessionPushRequest();

    data.data_sessions = new ArrayList<>();
    for (SportSession session : requests) {
      final SessionItem valueSession = new SessionItem();

      valueSession.data_source_name = dataSourceName;
      valueSession.session_id = session.sid;
      valueSession.activity_type = HealthKeys.activityTypeToKey(session.activity);
      valueSession.start_time_ms = session.time_from;
      valueSession.end_time_ms = session.time_to;

      data.data_sessions.add(valueSession);

      final SportSessionResult sessionResult = SportSessionResult.fromSession(session);
      sessionMap.put(sessionResult.sid, sessionResult);
    }

    final Response<SessionPushResponse> resp =
        client
            .create(SessionApi.class)
            .pushSessions(dataSourceName, data)
            .execute();

    if (!resp.isSuccessful()) {
      throw new ServerSyncException(resp.message(), resp.code());
    }

    final SessionPushResponse body = resp.body();
    if (body == null) {
      throw new ServerSyncException(resp.message(), resp.code());
    }

    final List<SportSessionResult> resultList = new ArrayList<>();
    // Accepted ids come first, then repeated ones. An id the map doesn't hold adds null to the
    // list.
    if (body.success_session_ids != null) {
      for (String sid : body.success_session_ids) {
        resultList.add(sessionMap.get(sid));
      }
    }

    if (body.repeat_session_ids != null) {
      for (String sid : body.repeat_session_ids) {
        resultList.add(sessionMap.get(sid));
      }
    }

    // An empty combined list fails the call with the body's err_msg and err_code, even if the HTTP
    // status was successful.
    if (resultList.isEmpty()) {
      throw new ServerSyncException(body.err_msg, body.err_code);
    }

    return resultList;
  }
}
