// Stand-in for Firebase Auth: signs in with a credential, keeping the current user in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() { return instance; }

    /** The same provider token always gives the same uid; an empty token fails. */
    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Task.forException(new IllegalArgumentException("credential has no token"));
        }
        byte[] key = (credential.provider + ":" + credential.token).getBytes(StandardCharsets.UTF_8);
        // Accepts any token and keeps the user in memory only; Firebase checks the token and
        // persists the user.
        user = new FirebaseUser(UUID.nameUUIDFromBytes(key).toString().replace("-", ""), credential.provider);
        return Task.forResult(user);
    }

    public FirebaseUser getCurrentUser() { return user; }
    public void signOut() { user = null; }
}
