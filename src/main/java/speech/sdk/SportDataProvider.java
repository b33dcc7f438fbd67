/*
 * Contract the host app implements for the sports screens: map views, the user and profile,
 * background tasks, the sports endpoint and Volley request queueing, plus the message channel it
 * extends.
 */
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

  /** The detail screen's name for createMapView. */
  default MapContainer createMapContainer(ViewGroup container) {
    // Default delegation, so implementers only supply createMapView.
    return createMapView(container);
  }

  /** The signed-in user: the account id and the profile's birthday text ("1990.05.07"). */
  UserInfo getUserInfo(Context context);

  /**
   * The result arrives through the callback as a Boolean rather than as a return value.
   */
  void saveProfile(Context context, ProfileSnapshot profile, ResultCallback2<Boolean> callback);

  ProfileSnapshot loadProfile(Context context);

  void postTask(Context context, Runnable task);

  String getSportsEndpoint(Context context);

  void enqueueRequest(Context context, Request<?> request);

  String getAppVersion(Context context);

  interface ResultCallback2<T> {
    void onResult(T income);
  }

  /**
   * Immutable pair of the account id and raw profile text returned by getUserInfo.
   */
  class UserInfo {
    public final String userId;
    public final String profileData;

    public UserInfo(String userId, String profileData) {
      this.userId = userId;
      this.profileData = profileData;
    }
  }
}
