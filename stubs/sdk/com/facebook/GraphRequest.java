// Stand-in for the Facebook SDK's graph request: run against the stand-in's own state, kept in requests.
package com.facebook;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphRequest {
    /** Each request run, as "METHOD path". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private final AccessToken token;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;

    public interface Callback { void onCompleted(boolean success); }

    public GraphRequest(AccessToken token, String path, Bundle params, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = path;
        this.method = method;
        this.callback = callback;
    }

    /** A DELETE of /me/permissions/ with the current token revokes it; anything else fails. */
    public void executeAsync() {
        requests.add(method + " " + path);
        boolean ok = token != null && token == AccessToken.getCurrentAccessToken() && method == HttpMethod.DELETE && path.startsWith("/me/permissions");
        if (ok) AccessToken.setCurrent(null);
        if (callback != null) callback.onCompleted(ok);
    }
}
