/*
 * Username-and-password sign-in that also serves as SignUpAPI's base. The package-private
 * constructor chooses the path and the login type to store; the public one uses /signin and
 * NEXT_ID.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.google.gson.JsonObject;

/**
 * Signs in with username and password. On success the session (token, user id, login type) is
 * stored and the previously stored user is cleared, so UserInfoAPI fetches the new one.
 */
public class SignInAPI extends BaseAPI<LoginResponseListener> {
	private final LoginType loginType;

	public SignInAPI(Context context, String username, String password) {
		this(context, "/signin", username, password, LoginType.NEXT_ID);
	}

	SignInAPI(Context context, String path, String username, String password, LoginType loginType) {
		super(context, path);
		this.loginType = loginType;
		body.addProperty("username", username);
		body.addProperty("password", password);
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		// Missing fields become 0 or empty strings rather than failing, so a 200 without a token
		// stores an empty token.
		UserLogin userLogin = new UserLogin(integer(json, "userId"), string(json, "token"), string(json, "username"));
		DatabaseHelper db = DatabaseHelper.getInstance();
		// The old profile is cleared first, then the id, token and login type are written. Only
		// then is the listener told, so code run from onSuccess already sees the new session.
		db.clearUserInfo();
		db.setUserId(userLogin.getUserId());
		db.setAccessToken(userLogin.getToken());
		db.setLoginType(loginType);
		listener.onSuccess(userLogin);
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onError(message);
	}
}
