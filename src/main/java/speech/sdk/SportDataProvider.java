package speech.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.android.volley.Request;

/**
 * Data provider for sports.
 *
 */
public interface SportDataProvider extends MessageChannel {
  MapContainer createMapView(ViewGroup container);

  void saveProfile(Context context, ProfileSnapshot profile, ResultCallback2<Boolean> callback);

  ProfileSnapshot loadProfile(Context context);

  void postTask(Context context, Runnable task);

  String getSportsEndpoint(Context context);

  void enqueueRequest(Context context, Request<?> request);

  String getAppVersion(Context context);

  /**
   * Receives the result of an asynchronous provider call.
   */
  interface ResultCallback2<T> {
    void onResult(T income);
  }
}
