/*
 * Adds the signup-only fields to SignInAPI's username and password and posts them to /signup,
 * reusing SignInAPI's success handling.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.models.enums.LoginType;

/**
 * Registers a NEXT_ID account (the last argument is its email), or signs in the QUICK, GOOGLE or
 * FACEBOOK account of that username, creating it on first use (uid is the device or provider id,
 * the last argument a display name). The session is stored as by SignInAPI.
 */
public class SignUpAPI extends SignInAPI {

	public SignUpAPI(Context context, String username, String password, String confirmPassword,
					 LoginType loginType, String uid, String emailOrName) {
		super(context, "/signup", username, password, loginType);
		body.addProperty("confirmPassword", confirmPassword);
		// String.valueOf uses the enum's toString; a null loginType becomes the text null.
		body.addProperty("loginType", String.valueOf(loginType));
		body.addProperty("uid", uid);
		// The same email field carries either the address or a display name, depending on the
		// login type.
		body.addProperty("email", emailOrName);
	}
}
