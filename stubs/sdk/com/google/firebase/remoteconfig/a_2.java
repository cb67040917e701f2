// Stand-in for Firebase Remote Config (a_2): defaults overlaid by activated fetched values; the values a fetch brings are set by tests.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final a_2 instance = new a_2();
    private static final Map<String, Object> server = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();
    public r4.o_2 settings;

    public static a_2 m() { return instance; }

    /** Test hook: the values every later fetch brings (none until a test sets them). */
    public static synchronized void setFetchedValues(Map<String, ?> values) {
        server.clear();
        server.putAll(values);
    }

    public void s(r4.o_2 settings) { this.settings = settings; }

    public synchronized void u(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public Task<Void> j(long minimumFetchIntervalSeconds) {
        synchronized (a_2.class) {
            fetched.clear();
            fetched.putAll(server);
        }
        return Task.forResult(null);
    }

    /** Result: whether the activated values changed. */
    public synchronized Task<Boolean> h() {
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        return Task.forResult(changed);
    }

    public Task<Boolean> k() {
        j(settings == null ? 0 : settings.minimumFetchIntervalSeconds);
        return h();
    }

    private synchronized String value(String key) {
        Object v = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public String p(String key) { return value(key); }

    public boolean l(String key) {
        String v = value(key);
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    public long o(String key) {
        try {
            return Long.parseLong(value(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
