/*
 * Posts the code from a FORGOT_PASSWORD verify request, with the new password and its
 * confirmation, to /password/forgot; no email field is sent.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

/**
 * Sets a new password for the account whose email received the verify code.
 */
public class UpdateForgotPasswordAPI extends MessageAPI {

	public UpdateForgotPasswordAPI(Context context, String verifyCode, String password, String confirmPassword) {
		super(context, "/password/forgot");
		body.addProperty("code", verifyCode);
		body.addProperty("password", password);
		body.addProperty("confirmPassword", confirmPassword);
	}
}
