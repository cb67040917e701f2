// Stand-in for Firebase Messaging: a registration token made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    /**
     * New each process; Firebase keeps it across launches.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return instance; }
    public Task<String> getToken() { return Task.forResult(token); }
}
