/*
 * Shared base for account calls whose only result is text. A 200 hands the answer's message field
 * to onSuccess, empty when the field is missing. A failure hands on BaseAPI's message and drops
 * the status.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.google.gson.JsonObject;

/**
 * An account call whose answer is the server's message, success or failure.
 */
abstract class MessageAPI extends BaseAPI<MessageResponseListener> {

	MessageAPI(Context context, String path) {
		super(context, path);
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		listener.onSuccess(string(json, "message"));
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onError(message);
	}
}
