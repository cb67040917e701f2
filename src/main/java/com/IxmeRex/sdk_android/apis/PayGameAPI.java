/*
 * Spends coins on a recharge package. The package, role, server, game and platform ids go in the
 * body. Success passes the server's message. Failure passes the message with the HTTP status,
 * which lets callers branch on values such as 402 or -1.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.google.gson.JsonObject;

/**
 * Buys a game recharge package with the signed-in user's coins. Failures carry the HTTP status
 * (402: not enough coins; -1: server not reached).
 */
public class PayGameAPI extends BaseAPI<PaymentResponseListener> {

	public PayGameAPI(Context context, String rechargeId, String roleId, String serverId, String gameId, String platformId) {
		super(context, "/paygame");
		body.addProperty("rechargeId", rechargeId);
		body.addProperty("roleId", roleId);
		body.addProperty("serverId", serverId);
		body.addProperty("gameId", gameId);
		body.addProperty("platformId", platformId);
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		listener.onSuccess(string(json, "message"));
	}

	@Override
	protected void onFailure(String message, int status) {
		// Unlike the other calls, the status is kept, e.g. onError(message, 402).
		listener.onError(message, status);
	}
}
