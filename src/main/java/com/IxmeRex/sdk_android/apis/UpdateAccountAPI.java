/*
 * Posts a new username with password and confirmation to /account/link; the answer is the server's
 * message.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

/**
 * Links the signed-in guest or social account to a username and password.
 */
public class UpdateAccountAPI extends MessageAPI {

	public UpdateAccountAPI(Context context, String username, String password, String confirmPassword) {
		super(context, "/account/link");
		body.addProperty("username", username);
		body.addProperty("password", password);
		body.addProperty("confirmPassword", confirmPassword);
	}
}
