/*
 * Extends the health store with what the sports feature needs: full-size map views, the user and
 * profile from AccountPrefs, background tasks on the same pool, and one lazily built Volley queue
 * for every request.
 */
package speech.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.MapView;

/**
 * The app's SportDataProvider: the watch's /sports messages come through the wearable transport
 * (as the health store's do), the profile is the account's, maps are MapViews and requests go out
 * through one Volley queue.
 */
public class AppSportProvider extends AppHealthStore implements SportDataProvider {
    private RequestQueue queue;

    @Override
    public MapContainer createMapView(ViewGroup container) {
        MapView view = new MapView(container.getContext());
        // The id must be set before the factory call, which looks the map up in the container by
        // this id.
        view.setId(R.id.map_view);
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return MapViewFactory.create(container, R.id.map_view);
    }

    @Override
    public UserInfo getUserInfo(Context context) {
        AccountPrefs prefs = AccountPrefs.getInstance(context);
        return new UserInfo(prefs.getWwid(), prefs.getBirthday());
    }

    @Override
    public void saveProfile(Context context, ProfileSnapshot profile, ResultCallback2<Boolean> callback) {
        AccountPrefs prefs = AccountPrefs.getInstance(context);
        prefs.setBirthday(profile.birthdayText);
        prefs.setHeight(profile.heightText);
        prefs.setWeight(profile.weightText);
        // Only an all-digit value is stored, so "2" becomes 2 while null or "male" keeps the
        // earlier sex; the callback reports true either way.
        if (profile.sexText != null && profile.sexText.matches("\\d+")) {
            prefs.setSex(Integer.parseInt(profile.sexText));
        }
        callback.onResult(true);
    }

    @Override
    public ProfileSnapshot loadProfile(Context context) {
        AccountPrefs prefs = AccountPrefs.getInstance(context);
        ProfileSnapshot profile = new ProfileSnapshot();
        profile.birthdayText = prefs.getBirthday();
        profile.heightText = prefs.getHeight();
        profile.weightText = prefs.getWeight();
        // Written as digits, so a loaded profile passes saveProfile's check unchanged.
        profile.sexText = String.valueOf(prefs.getSex());
        return profile;
    }

    @Override
    public void postTask(Context context, Runnable task) {
        scheduleTask(context, task);
    }

    @Override
    public String getSportsEndpoint(Context context) {
        return "https://health.api.example";
    }

    @Override
    public synchronized void enqueueRequest(Context context, Request<?> request) {
        // The method is synchronized so concurrent callers share one queue; it is built on the
        // application context, so no activity is held.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(request);
    }

    @Override
    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package lookup fails.
            return null;
        }
    }
}
