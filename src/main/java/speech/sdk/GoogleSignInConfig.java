package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The third-party sign-in providers of this product ("google" with its maps key and web client
 * id, "facebook" with its app id) and the account name that Google sign-in left. Providers added
 * with addProvider take effect together on apply.
 */
public class GoogleSignInConfig {
    private static final String PREFS = "google_sign_in_config";
    @SuppressLint("StaticFieldLeak")
    private static GoogleSignInConfig instance;

    private final Context context;
    private final Map<String, String[]> pending = new LinkedHashMap<>();

    private GoogleSignInConfig(Context context) {
        this.context = context;
    }

    public static synchronized GoogleSignInConfig from(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleSignInConfig(context.getApplicationContext());
        }
        return instance;
    }

    public static GoogleSignInConfig getInstance(Context context) {
        return from(context);
    }

    public GoogleSignInConfig addProvider(String provider, String key, String clientId) {
        pending.put(provider, new String[]{key, clientId});
        return this;
    }

    /** Stores the added providers as the configured ones. */
    public void apply() {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, String[]> entry : pending.entrySet()) {
            editor.putString(entry.getKey() + "_key", entry.getValue()[0]);
            editor.putString(entry.getKey() + "_client_id", entry.getValue()[1]);
        }
        editor.apply();
        pending.clear();
    }

    /** The Google account signed in with, or null when none is. */
    public String getAccountName() {
        return prefs().getString("account_name", null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
