package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.google.gson.JsonObject;

import C0.j_2;

/**
 * Reports a consumed Google Play purchase; the server credits its order once. With order id 0
 * the server credits the user's oldest open order.
 */
public class InAppPaySuccessAPI extends BaseAPI<PaymentSuccessResponseListener> {

	public InAppPaySuccessAPI(Context context, int orderId, String productId, j_2 purchase,
							  String username, String roleId, String serverId) {
		super(context, "/inapp/success");
		body.addProperty("orderId", orderId);
		body.addProperty("productId", productId);
		body.addProperty("purchaseToken", purchase.f());
		body.addProperty("googleOrderId", purchase.b());
		body.addProperty("userId", resolveUserId(purchase));
		body.addProperty("username", username);
		body.addProperty("roleId", roleId);
		body.addProperty("serverId", serverId);
	}

	/**
	 * The user id that travelled with the purchase as its obfuscated account id, else the stored
	 * one; 0 or less when neither is known.
	 */
	public static int resolveUserId(j_2 purchase) {
		try {
			int userId = Integer.parseInt(purchase.a().trim());
			if (userId > 0) return userId;
		} catch (RuntimeException ignored) {
			// No usable id on the purchase: fall back to the stored one.
		}
		return DatabaseHelper.getInstance().getUserId();
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		listener.onSuccess(text);
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onError(message);
	}
}
