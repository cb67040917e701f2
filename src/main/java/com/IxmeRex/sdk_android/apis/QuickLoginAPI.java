/*
 * Builds the quick-login page URL without sending any request: the server address plus /quicklogin
 * and the stored token. The verify constructor adds mode=verify.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;
import android.net.Uri;

import com.IxmeRex.sdk_android.helpers.DatabaseHelper;

/**
 * The server's web page for the signed-in session: account and web pay, or phone verification.
 */
public class QuickLoginAPI {
	private final Context _context;
	private final boolean verify;

	public QuickLoginAPI(Context context) {
		this(context, false);
	}

	public QuickLoginAPI(Context context, boolean verify) {
		_context = context;
		this.verify = verify;
	}

	public String getFullUrl() {
		String url = BaseAPI.serverUrl(_context) + "/quicklogin?token="
				+ Uri.encode(DatabaseHelper.getInstance().getAccessToken());
		return verify ? url + "&mode=verify" : url;
	}
}
