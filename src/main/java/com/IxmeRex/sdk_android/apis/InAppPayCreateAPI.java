/*
 * Creates a server order before a Play purchase. The product, role, server and username go in the
 * body, and the answer's orderId reaches the listener together with the raw JSON text.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.PaymentInitResponseListener;
import com.google.gson.JsonObject;

/**
 * Creates the server order for a Google Play purchase before the purchase starts.
 */
public class InAppPayCreateAPI extends BaseAPI<PaymentInitResponseListener> {

	public InAppPayCreateAPI(Context context, String productId, String roleId, String serverId, String username) {
		super(context, "/inapp/create");
		body.addProperty("productId", productId);
		body.addProperty("roleId", roleId);
		body.addProperty("serverId", serverId);
		body.addProperty("username", username);
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		// A missing orderId arrives as 0, which InAppPaySuccessAPI later sends as is when the
		// purchase carries no order id of its own.
		listener.onSuccess(integer(json, "orderId"), text);
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onError(message);
	}
}
