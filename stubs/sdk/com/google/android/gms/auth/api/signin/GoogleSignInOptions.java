// Stand-in for Google Sign-In's options and their builder.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions q = new GoogleSignInOptions(null, false);
    public final String clientId;
    public final boolean b;

    GoogleSignInOptions(String clientId, boolean b) {
        this.clientId = clientId;
        this.b = b;
    }

    public static class a_2 {
        private String clientId;
        private boolean b;

        public a_2(GoogleSignInOptions options) {
            clientId = options.clientId;
            b = options.b;
        }

        public a_2 d(String clientId) { this.clientId = clientId; return this; }
        public a_2 b() { b = true; return this; }
        public GoogleSignInOptions a() { return new GoogleSignInOptions(clientId, b); }
    }
}
