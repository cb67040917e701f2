// Stand-in for Google Sign-In's client: the sign-in screen's intent, sign-out and revoke.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "stub.google.SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }
    /**
     * Opens whatever handles ACTION_SIGN_IN; Google Sign-In's intent targets its own sign-in
     * activity.
     */
    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN).putExtra("client_id", options.clientId); }

    /** The stand-in keeps no session, so signing out always succeeds. */
    public Task<Void> signOut() { return Task.forResult(null); }

    /** Revokes access: the same as signing out here. */
    public Task<Void> revokeAccess() { return signOut(); }
}
