// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (not served): the scopes asked for; see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    final Set<Scope> scopes = new HashSet<>();

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        /**
         * requestEmail, requestProfile and setAccountName are ignored here; in Play services they
         * shape the sign-in.
         */
        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            options.scopes.add(scope);
            options.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder setAccountName(String accountName) {
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
