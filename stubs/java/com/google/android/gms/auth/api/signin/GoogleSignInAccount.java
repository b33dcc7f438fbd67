// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (not served); see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        if (grantedScopes != null) {
            this.grantedScopes.addAll(grantedScopes);
        }
    }

    public String getEmail() {
        return email;
    }

    /**
     * Gives the e-mail; the real account gives the profile's name, or null.
     */
    public String getDisplayName() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
