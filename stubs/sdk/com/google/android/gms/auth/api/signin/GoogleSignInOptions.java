// Stand-in for Google Sign-In's options and their builder.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);
    public final String clientId;
    public final boolean requestEmail;

    GoogleSignInOptions(String clientId, boolean requestEmail) {
        this.clientId = clientId;
        this.requestEmail = requestEmail;
    }

    public static class Builder {
        private String clientId;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            clientId = options.clientId;
            requestEmail = options.requestEmail;
        }

        /**
         * Accepts null and replaces earlier ids; Google Sign-In throws on an empty id or a second,
         * different one.
         */
        public Builder requestIdToken(String clientId) { this.clientId = clientId; return this; }
        public Builder requestEmail() { requestEmail = true; return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(clientId, requestEmail); }
    }
}
