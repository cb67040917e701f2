// Stand-in for Google Sign-In's entry point: the client, and the account read from the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Extras of the sign-in screen's result intent. */
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Fails with an ApiException when the intent carries no id token (the user left the screen). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        // The status code is always 1 here; Google Sign-In gives the actual reason, such as
        // cancellation, in it.
        if (idToken == null) return Task.forException(new ApiException(1, "no account in result"));
        return Task.forResult(new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }
}
