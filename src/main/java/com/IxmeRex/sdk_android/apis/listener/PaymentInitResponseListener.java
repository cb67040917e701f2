package com.IxmeRex.sdk_android.apis.listener;

/**
 * Listener for {@code InAppPayCreateAPI} responses.
 */
public interface PaymentInitResponseListener {

	/** Called with the server's order id and its raw JSON answer. */
	void onSuccess(int orderId, String response);

	/** Called with the server's message when no order was created. */
	void onError(String errorMessage);
}
