/*
 * Posts the old, new and confirmed passwords to /password/update for the account named by the
 * stored bearer token.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

/**
 * Changes the signed-in account's password.
 */
public class UpdatePasswordAPI extends MessageAPI {

	public UpdatePasswordAPI(Context context, String oldPassword, String password, String confirmPassword) {
		super(context, "/password/update");
		body.addProperty("oldPassword", oldPassword);
		body.addProperty("password", password);
		body.addProperty("confirmPassword", confirmPassword);
	}
}
