/*
 * Sends the email together with the code from a LINK_EMAIL verify request to /email/update.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

/**
 * Links an email to the signed-in account with the code sent to it.
 */
public class UpdateEmailAPI extends MessageAPI {

	public UpdateEmailAPI(Context context, String email, String verifyCode) {
		super(context, "/email/update");
		body.addProperty("email", email);
		body.addProperty("code", verifyCode);
	}
}
