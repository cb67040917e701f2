// Stand-in for Firebase Auth's user: uid derived from the credential it signed in with.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String provider;

    FirebaseUser(String uid, String provider) {
        this.uid = uid;
        this.provider = provider;
    }

    public String getUid() { return uid; }

    /** Display name: the stand-in's credentials carry no profile, so there is none. */
    public String getDisplayName() { return null; }

    /** The provider the user signed in with. */
    public String getProviderId() { return provider; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Task.forResult(new GetTokenResult("idt." + provider + "." + uid));
    }
}
