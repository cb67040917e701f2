/*
 * Builds the report sent after a Play purchase is consumed. The order and user ids come from the
 * purchase's account identifiers when they parse as positive numbers. Otherwise the order id from
 * InAppPayCreateAPI and the stored user id are used. The Play purchase token and order id are sent
 * alongside.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.google.gson.JsonObject;

import com.android.billingclient.api.Purchase;

/**
 * Reports a consumed Google Play purchase; the server credits its order once. The order id that
 * travelled with the purchase goes first; with order id 0 the server credits the user's oldest
 * open order.
 */
public class InAppPaySuccessAPI extends BaseAPI<PaymentSuccessResponseListener> {

	public InAppPaySuccessAPI(Context context, int orderId, String productId, Purchase purchase,
							  String username, String roleId, String serverId) {
		super(context, "/inapp/success");
		// The profile identifier on the purchase carries the order id. For example, "57" gives 57,
		// while null, "0" or "abc" fall back to the orderId argument.
		body.addProperty("orderId", travelledId(purchase.getAccountIdentifiers().getObfuscatedProfileId(), orderId));
		body.addProperty("productId", productId);
		body.addProperty("purchaseToken", purchase.getPurchaseToken());
		body.addProperty("googleOrderId", purchase.getOrderId());
		body.addProperty("userId", resolveUserId(purchase));
		body.addProperty("username", username);
		body.addProperty("roleId", roleId);
		body.addProperty("serverId", serverId);
	}

	/**
	 * The user id that travelled with the purchase as its obfuscated account id, else the stored
	 * one; 0 or less when neither is known.
	 */
	public static int resolveUserId(Purchase purchase) {
		// An account identifier of "1024" yields 1024 even if another user is stored now; without
		// a usable one, the stored user id is returned.
		return travelledId(purchase.getAccountIdentifiers().getObfuscatedAccountId(), DatabaseHelper.getInstance().getUserId());
	}

	/** The positive id that travelled with the purchase, else the fallback. */
	private static int travelledId(String id, int fallback) {
		// A null id throws NullPointerException at trim and non-digits throw
		// NumberFormatException; both are RuntimeExceptions caught below. " 42 " parses as 42
		// after trimming.
		try {
			int value = Integer.parseInt(id.trim());
			// Zero and negative values fall through, so "-5" returns the fallback.
			if (value > 0) return value;
		} catch (RuntimeException ignored) {
			// No usable id on the purchase: fall back.
		}
		return fallback;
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
