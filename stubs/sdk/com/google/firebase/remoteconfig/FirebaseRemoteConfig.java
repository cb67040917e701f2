// Stand-in for Firebase Remote Config: defaults overlaid by activated fetched values; the values a fetch brings are set by tests.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, Object> server = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();
    public FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() { return instance; }

    /** Test hook: the values every later fetch brings (none until a test sets them). */
    public static synchronized void setFetchedValues(Map<String, ?> values) {
        server.clear();
        server.putAll(values);
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) { this.settings = settings; }

    public synchronized void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /**
     * The interval is ignored and the test values always come; Firebase skips fetches within the
     * interval and serves cached values.
     */
    public Task<Void> fetch(long minimumFetchIntervalSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            fetched.clear();
            fetched.putAll(server);
        }
        return Task.forResult(null);
    }

    /** Result: whether the activated values changed. */
    public synchronized Task<Boolean> activate() {
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        return Task.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        fetch(settings == null ? 0 : settings.minimumFetchIntervalSeconds);
        return activate();
    }

    private synchronized String value(String key) {
        Object v = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public String getString(String key) { return value(key); }

    public boolean getBoolean(String key) {
        String v = value(key);
        // Only "true" and "1" are true here; Firebase also takes yes, y, on and t.
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
