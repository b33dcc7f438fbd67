/*
 * Process-wide wrapper for the private PERF_HEALTH_SPORT preferences that relays each preference
 * change, by key, to its listeners.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SportPreferences implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static SportPreferences instance;

    private final Set<Listener> listeners = new HashSet<Listener>();
    private SharedPreferences preferences;

    private SportPreferences(){
        preferences = AppContext.get().getSharedPreferences(
                "PERF_HEALTH_SPORT", Context.MODE_PRIVATE);
        // Registering itself works because the static instance keeps this listener reachable;
        // SharedPreferences holds change listeners only weakly.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public static synchronized SportPreferences getInstance(){
        if (instance == null) {
            instance = new SportPreferences();
        }
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each listener gets this wrapper and the changed key; because the listeners sit in a
        // HashSet, they run in no fixed order.
        for (Listener listener : listeners) {
            listener.onPreferenceChanged(this, key);
        }
    }

    /**
     * Reads the region through RegionUtils, not from these preferences.
     */
    public boolean isOversea() {
        return RegionUtils.isOversea();
    }

    public interface Listener{
        void onPreferenceChanged(SportPreferences preferences, String key);
    }
}
