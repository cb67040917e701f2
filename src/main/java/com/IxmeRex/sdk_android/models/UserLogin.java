/*
 * Immutable session value. SignInAPI builds it from the answer's userId, token and username, which
 * may be 0 or empty when fields are missing.
 */
package com.IxmeRex.sdk_android.models;

/**
 * The signed-in session handed to the game: user id, access token and username.
 */
public class UserLogin {
    private final int userId;
    private final String token;
    private final String username;

    public UserLogin(int userId, String token, String username) {
        this.userId = userId;
        this.token = token;
        this.username = username;
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }
}
