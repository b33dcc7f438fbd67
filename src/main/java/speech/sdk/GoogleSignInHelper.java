/*
 * Passes straight through to the GoogleSignIn static calls and wraps a GoogleSignInClient, whose
 * silent sign-in comes back as a FitTask so FitTasks.await can block on it.
 */
package speech.sdk;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

/**
 * Google sign-in for the Fit calls: the account signed in last, and a client whose silent sign-in
 * is a FitTask.
 */
public class GoogleSignInHelper {
    private final GoogleSignInClient client;

    private GoogleSignInHelper(GoogleSignInClient client) {
        this.client = client;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Null when no account has signed in on this device.
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    public static GoogleSignInHelper getClient(Context context, GoogleSignInOptions options) {
        // The options fix the scopes requested; a client built with other options asks for other
        // scopes.
        return new GoogleSignInHelper(GoogleSignIn.getClient(context, options));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        // True only when the account has granted every scope passed.
        return GoogleSignIn.hasPermissions(account, scopes);
    }

    public FitTask<GoogleSignInAccount> silentSignIn() {
        // Completes without UI when an earlier sign-in can be reused and fails otherwise; callers
        // check isSuccessful or getException after waiting.
        return new FitTask<>(client.silentSignIn());
    }
}
