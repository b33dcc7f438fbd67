/*
 * Persists the state of one wearable connection (peer address, name, role, type, a connected flag
 * and a cs_enabled flag) in a private SharedPreferences file. The getters read with fixed defaults
 * and each single-value setter writes and applies at once. updateFrom merges a whole
 * ConnectionConfiguration through one editor and reports whether anything was written.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

public class ConnectionPrefs {

    private final Context context;

    /**
     * Loaded lazily by getPrefs on first use, so the constructor does not touch preferences.
     */
    private SharedPreferences prefs = null;

    public ConnectionPrefs(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = this.context.getSharedPreferences("torsazo_wearable_service",
                    Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Each call opens its own editor and applies it, so the value is visible to readers at once
     * while the disk write runs in the background.
     */
    private void putBoolean(java.lang.String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getAddress() {
        return getPrefs().getString("addr", "");
    }

    public boolean isConnected() {
        return getPrefs().getBoolean("conn", false);
    }

    /**
     * Returns 5010 when no role is stored, so on a fresh store updateFrom treats an incoming role
     * of 5010 as unchanged.
     */
    public int getRole() {
        return getPrefs().getInt("role",
                5010);
    }

    public String getName() {
        return getPrefs().getString("name", "");
    }

    public int getType() {
        return getPrefs().getInt("type",
                -1);
    }

    public void setConnected(boolean connected) {
        putBoolean("conn", connected);
    }

    public void setAddress(String address) {
        putString("addr", address);
    }

    public void setName(String name) {
        putString("name", name);
    }

    /**
     * Queues only the values that differ from the stored ones on a single editor, and applies it
     * only if something changed. The log lines still print the old values, because queued edits
     * are not visible before apply.
     */
    public boolean updateFrom(ConnectionConfiguration configuration) {
        boolean isSomethingChanged = false;
        SharedPreferences.Editor editor = getPrefs().edit();
        // A blank name never replaces a stored one. Example: stored "" and incoming "  " make no
        // change, because hasText rejects whitespace-only text.
        if (!getName().equals(configuration.getName()) && hasText(configuration.getName())) {
            editor.putString("name", configuration.getName());
            isSomethingChanged = true;
            TransferLogger.info(BtVar.TAG, "different getName() new " + configuration.getName() + " old " + getName());
        }

        int role = configuration.getRole();
        // the address is only taken over for these two roles
        if (role == 5002 || role == 5004) {
            // For any other role, a differing address is ignored, yet the role itself is still
            // stored below.
            if (!getAddress().equals(configuration.getAddress()) && hasText(configuration.getAddress())) {
                editor.putString("addr", configuration.getAddress());
                isSomethingChanged = true;
                TransferLogger.info(BtVar.TAG, "different getAddress() new " + configuration.getAddress() + " old " + getAddress());
            }
        }

        if (getRole() != role) {
            editor.putInt("role", role);
            isSomethingChanged = true;
            TransferLogger.info(BtVar.TAG, "different getRole() new " + role + " old " + getRole());
        }

        if (getType() != configuration.getType()) {
            editor.putInt("type", configuration.getType());
            isSomethingChanged = true;
            TransferLogger.info(BtVar.TAG, "different getType() " + configuration.getType() + " " + getType());
        }

        if (isSomethingChanged) {
            editor.apply();
        }
        return isSomethingChanged;
    }

    public void setCsEnabled(boolean csEnabled) {
        putBoolean("cs_enabled", csEnabled);
    }

    public boolean isCsEnabled() {
        return getPrefs().getBoolean("cs_enabled", false);
    }

    private boolean hasText(String string) {
        return string != null && !string.trim().isEmpty();
    }
}
