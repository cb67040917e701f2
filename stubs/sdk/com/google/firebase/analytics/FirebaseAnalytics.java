// Stand-in for Firebase Analytics: logged events kept in events.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    /** Each logged event: name and a copy of its parameters. */
    public static final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();
    private static FirebaseAnalytics instance;
    /**
     * A new id each process here; Firebase keeps the app instance id across launches until app
     * data is cleared.
     */
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public Task<String> getAppInstanceId() { return Task.forResult(appInstanceId); }
}
