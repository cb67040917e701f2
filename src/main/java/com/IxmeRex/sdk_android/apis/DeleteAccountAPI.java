/*
 * Account deletion as a MessageAPI: an empty body POSTed to /account/delete, identified only by
 * the stored bearer token.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

/**
 * Deletes the signed-in account on the server; the caller clears the local data.
 */
public class DeleteAccountAPI extends MessageAPI {

	public DeleteAccountAPI(Context context) {
		super(context, "/account/delete");
	}
}
