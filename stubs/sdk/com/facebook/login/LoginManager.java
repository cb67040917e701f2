// Stand-in for the Facebook SDK's login manager: opens a login screen for a result and logs out.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code of the login screen; its result intent carries EXTRA_TOKEN (and EXTRA_USER_ID) when RESULT_OK. */
    public static final int REQUEST_CODE = 7100;
    public static final String ACTION_LOGIN = "stub.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() { return instance; }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        // Starts whatever activity handles ACTION_LOGIN; the Facebook SDK opens its own login
        // activity or browser screen instead.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() { AccessToken.setCurrent(null); }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.callback = callback;
    }
}
