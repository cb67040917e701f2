package com.IxmeRex.sdk_android.apis.listener;

import com.IxmeRex.sdk_android.models.UserLogin;

/**
 * Listener for {@code SignInAPI} and {@code SignUpAPI} responses.
 */
public interface LoginResponseListener {

	/** Called with the server's message when the sign-in failed. */
	void onError(String errorMessage);

	/** Called with the signed-in session, already stored in DatabaseHelper. */
	void onSuccess(UserLogin userLogin);
}
