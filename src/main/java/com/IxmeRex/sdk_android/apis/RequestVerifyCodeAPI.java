/*
 * Posts an email and the enum constant's name, FORGOT_PASSWORD or LINK_EMAIL, to /verifycode; the
 * answer is the server's message.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.models.enums.VerifyCodeType;

/**
 * Asks the server to send a verify code to an email: to reset a forgotten password, or to link
 * the email to the signed-in account.
 */
public class RequestVerifyCodeAPI extends MessageAPI {

	public RequestVerifyCodeAPI(Context context, String email, VerifyCodeType type) {
		super(context, "/verifycode");
		body.addProperty("email", email);
		// name() fixes the wire value to the constant's declared name.
		body.addProperty("type", type.name());
	}
}
