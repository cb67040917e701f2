// Stand-in for the Facebook SDK's access token: the token a login hands back, and the current one.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    public final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() { return token; }

    /** The current token, null when no one is logged in. */
    public static synchronized AccessToken getCurrentAccessToken() { return current; }
    /**
     * The token is kept in memory only here; the Facebook SDK also caches the current token so it
     * survives restarts.
     */
    public static synchronized void setCurrent(AccessToken token) { current = token; }
}
