// Stand-in for Google Sign-In's signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;

    public GoogleSignInAccount(String idToken, String displayName) {
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
    public String getIdToken() { return idToken; }
}
